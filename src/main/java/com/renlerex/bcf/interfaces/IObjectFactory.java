/*
 * Lets the caller supply its own implementations of the BCF model objects. importBCF passes it to
 * the version agent it picks, while exportBCF passes null. Creation methods that take guids set
 * identity and links at creation: a viewpoint gets its topic guid, and a comment its topic and
 * viewpoint guids.
 */
package com.renlerex.bcf.interfaces;

public interface IObjectFactory {
	/**
	 * Looks up an object by guid and returns a plain Object, so callers must cast it to the type
	 * they expect.
	 */
	Object getObjectWithGUID(String guid);

	ITopic createTopic(String guid);

	IViewPoint createViewPoint(String guid, String topicGuid);

	IComment createComment(String guid, String topicGuid, String viewpointGuid);

	ICamera createCamera(boolean isOrthogonal);

	IClippingPlane createClippingPlane();

	IDocumentReferences createDocumentReferences();

	IComponent createComponent();

	IBitmaps createBitmaps();

	IProjectExtension createProjectExtension(IProject project, String extensionSchema);

	IFile createFile();

	ILine createLine();

	IPoint createPoint();

	IDirection createDirection();

	IRelatedTopic createRelatedTopic();
	
	IExtensions createExtensions();
	
	IProject createProject();
	
	IProject createProject(String projectId, String projectName);
	
	IBimSnippet createBimSnippet();
	
	IComponents createComponents();
	
	IComponentColoring createComponentColoring();
	
	IComponentSelection createComponentSelection();
	
	IComponentVisibility createComponentVisibility();
	
	IViewSetupHints createViewSetupHints();
	
	IComponentVisibility.IExceptions createExceptions();
	
	IComponentColoring.IColor createColor();
}
