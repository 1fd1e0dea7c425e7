package com.renlerex.saf.plugins.modelsearchtreeplugin;

import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.util.filters.AcceptAllFilter;
import com.renlerex.saf.core.util.filters.ClassAndStoreyFilter;
import com.renlerex.saf.core.util.filters.ClassFilter;
import com.renlerex.saf.core.util.filters.ClassesFilter;
import com.renlerex.saf.core.util.filters.StoreyFilter;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.smc.api.filter.EntityFilter;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.vecmath.Point3d;

/**
 * Singleton that runs box searches over the scene model. Every search shares the bounds points,
 * the result list, the active filter and the filter fields, so all of them run while holding the
 * lock on results.
 */
@ExtensionInterface
public class ModelSearchTreePlugin extends DefaultPlugIn {

  private static final Object instanceLock = new Object();
  private final ArrayList<IComponent> results = new ArrayList<>(256);
  private final Point3d minBounds = new Point3d();
  private final Point3d maxBounds = new Point3d();
  private EntityFilterInterface activeFilter = null;

  private final AcceptAllFilter acceptAllFilter = new AcceptAllFilter();
  private final ClassFilter classFilter = new ClassFilter();
  private final StoreyFilter storeyFilter = new StoreyFilter();
  private final ClassAndStoreyFilter classAndStoreyFilter = new ClassAndStoreyFilter();
  private final ClassesFilter classesFilter = new ClassesFilter();

  /**
   * Volatile so that a thread that sees a non-null instance without taking the lock also sees a
   * fully constructed object.
   */
  private static volatile ModelSearchTreePlugin instance = null;

  /**
   * Returns the singleton instance, creating it on first use.
   *
   * @return ModelSearchTreePlugin object.
   */
  public static ModelSearchTreePlugin getInstance() {
    if (instance == null) {
      // avoid wasting time when trying to acquire a lock
      synchronized (instanceLock) {
        // Checked again under the lock because another thread may have created the instance
        // between the first check and acquiring the lock.
        if (instance == null) {
          instance = new ModelSearchTreePlugin();
        }
      }
    }
    return instance;
  }

  /**
   * The constructor.
   */
  private ModelSearchTreePlugin() {
    // Intentionally does nothing
  }

  @Override
  public ResourceBundle initResources(Locale locale) {
    // This plugin provides no resource bundle.
    return null;
  }

  @Override
  public void exit() {
    // Intentionally does nothing
  }

  @Override
  public void update(PluginStateChangedEvent event) {
    // Intentionally does nothing
  }

  /**
   * Writes the component's bounds into the shared points, then grows the box by the radii. For
   * example, bounds (0,0,0)-(2,2,3) with radiusXy 1 and radiusZ 0.5 become (-1,-1,-0.5)-(3,3,3.5).
   * The caller must hold the lock on results.
   */
  private final void expandBoundsAround(IComponent component, double radiusXy, double radiusZ) {
    Java3dPlugin.getInstance().getSceneModel()
                .getBounds(component, this.minBounds, this.maxBounds);
    this.minBounds.x -= radiusXy;
    this.minBounds.y -= radiusXy;
    this.minBounds.z -= radiusZ;
    this.maxBounds.x += radiusXy;
    this.maxBounds.y += radiusXy;
    this.maxBounds.z += radiusZ;
  }

  /**
   * Sets the shared box from explicit corners grown by the radii. For example, min (1,1,0), max
   * (4,5,3), radii 2 and 1 give (-1,-1,-1)-(6,7,4). The caller must hold the lock on results.
   */
  private final void setSearchBounds(Point3d minPoint, Point3d maxPoint, double radiusXy, double radiusZ) {
    this.minBounds.x = minPoint.x - radiusXy;
    this.minBounds.y = minPoint.y - radiusXy;
    this.minBounds.z = minPoint.z - radiusZ;
    this.maxBounds.x = maxPoint.x + radiusXy;
    this.maxBounds.y = maxPoint.y + radiusXy;
    this.maxBounds.z = maxPoint.z + radiusZ;
  }

  /**
   * Search for components of given class within a given building storey and near the given
   * component.
   *
   * @param component Component to use as a center for the search.
   * @param clazz     Class of component to search for.
   * @param storey    Building storey.
   * @param radiusXy  Search radius on x-axis and y-axis.
   * @param radiusZ   Search radius on z-axis.
   *
   * @return an array of found components.
   */
  public IComponent[] search(IComponent component, Class clazz, final SBuildingStorey storey,
                             double radiusXy, double radiusZ) {
    // The class and storey are written into the shared filter instance, so they must be set under
    // this lock and before runSearch reads the active filter.
    synchronized (this.results) {
      expandBoundsAround(component, radiusXy, radiusZ);
      this.classAndStoreyFilter.clazz = clazz;
      this.classAndStoreyFilter.storey = storey;
      this.activeFilter = this.classAndStoreyFilter;
      return runSearch();
    }

  }

  /**
   * Search for components in the given storey, near the given component.
   *
   * @param component Component to use as a center for the search.
   * @param storey    Storey to look for components in.
   * @param radiusXy  Search radius on x-axis and y-axis.
   * @param radiusZ   Search radius on z-axis.
   *
   * @return an array of found components.
   */
  public IComponent[] search(IComponent component, final SBuildingStorey storey, double radiusXy,
                             double radiusZ) {
    synchronized (this.results) {
      expandBoundsAround(component, radiusXy, radiusZ);
      this.storeyFilter.storey = storey;
      this.activeFilter = this.storeyFilter;
      return runSearch();
    }
  }

  /**
   * Search for components of given class, near the given component.
   *
   * @param component Component to use as a center for the search.
   * @param clazz     Class of component to search for.
   * @param radiusXy  Search radius on x-axis and y-axis.
   * @param radiusZ   Search radius on z-axis.
   *
   * @return an array of found components.
   */
  public IComponent[] search(IComponent component, Class clazz, double radiusXy, double radiusZ) {
    synchronized (this.results) {
      expandBoundsAround(component, radiusXy, radiusZ);
      this.classFilter.clazz = clazz;
      this.activeFilter = this.classFilter;
      return runSearch();
    }
  }

  /**
   * Search for any elements near the given component.
   *
   * @param component Component to use as a center for the search.
   * @param radiusXy  Search radius on x-axis and y-axis.
   * @param radiusZ   Search radius on z-axis.
   *
   * @return an array of found components.
   */
  public IComponent[] search(IComponent component, double radiusXy, double radiusZ) {
    synchronized (this.results) {
      expandBoundsAround(component, radiusXy, radiusZ);
      this.activeFilter = this.acceptAllFilter;
      return runSearch();
    }
  }

  /**
   * Search for components of given class, near the given component.
   *
   * @param component Component to use as a center for the search.
   * @param clazz     Class of component to look for.
   * @param radius    Search radius on x-axis, y-axis and z-axis.
   *
   * @return an array of found components.
   */
  public IComponent[] search(IComponent component, Class clazz, double radius) {
    synchronized (this.results) {
      expandBoundsAround(component, radius, radius);
      this.classFilter.clazz = clazz;
      this.activeFilter = this.classFilter;
      return runSearch();
    }
  }

  /**
   * Search for any elements near the given component.
   *
   * @param component Component to use as a center for the search.
   * @param radius    Search radius on x-axis, y-axis and z-axis.
   *
   * @return an array of found components.
   */
  public IComponent[] search(IComponent component, double radius) {
    synchronized (this.results) {
      expandBoundsAround(component, radius, radius);
      this.activeFilter = this.acceptAllFilter;
      return runSearch();
    }
  }

  /**
   * Search for any elements inside the box defined by the given bounds.
   *
   * @param bmin   bounds minimum point.
   * @param bmax   bounds maximum point.
   * @param radius Search radius on x-axis, y-axis and z-axis.
   *
   * @return an array of found components.
   */
  public IComponent[] search(final Point3d bmin, final Point3d bmax, double radius) {
    synchronized (this.results) {
      setSearchBounds(bmin, bmax, radius, radius);
      this.activeFilter = this.acceptAllFilter;
      return runSearch();
    }
  }

  /**
   * Search for components of given class inside the box defined by the given bounds.
   *
   * @param bmin      bounds minimum point.
   * @param bmax      bounds maximum point.
   * @param clazz     Class of object to look for.
   * @param radius    Search radius on x-axis, y-axis and z-axis.
   *
   * @return an array of found components.
   */
  public IComponent[] search(final Point3d bmin, final Point3d bmax, Class clazz, double radius) {
    synchronized (this.results) {
      setSearchBounds(bmin, bmax, radius, radius);
      this.classFilter.clazz = clazz;
      this.activeFilter = this.classFilter;
      return runSearch();
    }
  }

  /**
   * Search for components of given class inside the box defined by the given bounds.
   *
   * @param bmin      bounds minimum point.
   * @param bmax      bounds maximum point.
   * @param clazz     Class of object to look for.
   * @param radiusXy  Search radius on x-axis and y-axis.
   * @param radiusZ   Search radius on z-axis.
   *
   * @return an array of found components.
   */
  public IComponent[] search(final Point3d bmin, final Point3d bmax, Class clazz, double radiusXy,
                             double radiusZ) {
    synchronized (this.results) {
      setSearchBounds(bmin, bmax, radiusXy, radiusZ);
      this.classFilter.clazz = clazz;
      this.activeFilter = this.classFilter;
      return runSearch();
    }
  }

  /**
   * Search for any elements near the given component, that are of the given classes.
   *
   * @param component Component to use as a center for the search.
   * @param classes   Array containing the classes of the objects that are to be included in the
   *                  returned array.
   * @param radius    Search radius on x-axis, y-axis and z-axis.
   *
   * @return an array of found components.
   */
  public IComponent[] search(final IComponent component, Class[] classes, double radius) {
    synchronized (this.results) {
      expandBoundsAround(component, radius, radius);
      this.classesFilter.classes = classes;
      this.activeFilter = this.classesFilter;
      return runSearch();
    }
  }

  /**
   * Finds the components that match the given filter and intersect with a box around the
   * given component. The found components are placed in the found collection.
   *
   * @param component The component that gives the search its center point.
   * @param filter    Filter to use.
   * @param radiusXy  Search radius on x-axis and y-axis.
   * @param radiusZ   Search radius on z-axis.
   * @param found     The collection to put the found components to. It needs not be empty, in which
   *                  case any items already in the collection are left there.
   */
  public void search(final IComponent component, EntityFilter filter, double radiusXy, double radiusZ,
                     Collection found) {
    // This variant writes to the caller's collection and leaves results and activeFilter alone. It
    // still locks because the bounds points are shared.
    synchronized (this.results) {
      expandBoundsAround(component, radiusXy, radiusZ);
      Java3dPlugin.getInstance().getSceneModel()
                  .search(this.minBounds, this.maxBounds, filter, found);
    }
  }

  /**
   * Finds the components that match the given filter and intersect with the given box.
   * The found components are placed in the found collection.
   *
   * @param bmin     The minimum point defining the box.
   * @param bmax     The maximum point defining the box.
   * @param filter   Filter to use.
   * @param radiusXy Search radius on x-axis and y-axis.
   * @param radiusZ  Search radius on z-axis.
   * @param found    The collection to put the found components to. It needs not be empty, in which
   *                 case any items already in the collection are left there.
   */
  public void search(final Point3d bmin, final Point3d bmax, EntityFilter filter, double radiusXy,
                     double radiusZ, Collection found) {
    synchronized (this.results) {
      setSearchBounds(bmin, bmax, radiusXy, radiusZ);
      Java3dPlugin.getInstance().getSceneModel()
                  .search(this.minBounds, this.maxBounds, filter, found);
    }
  }

  /**
   * Search for any elements inside the given search box, that are of the given classes.
   *
   * @param minPoint Minimum limit of the search box.
   * @param maxPoint Maximum limit of the search box.
   * @param classes  Classes of the objects that are to be included.
   * @param radius   Search radius on x-axis, y-axis and z-axis.
   *
   * @return an array of found components.
   */
  public IComponent[] search(final Point3d minPoint, final Point3d maxPoint, Class [] classes, double radius) {
    synchronized (this.results) {
      setSearchBounds(minPoint, maxPoint, radius, radius);
      this.classesFilter.classes = classes;
      this.activeFilter = this.classesFilter;
      return runSearch();
    }
  }

  /**
   * Searches the current bounds with the active filter and returns the found components.
   */
  private final IComponent[] runSearch() {
    Java3dPlugin.getInstance().getSceneModel()
                .search(this.minBounds, this.maxBounds, this.activeFilter, this.results);
    // The list is copied into an array before it is cleared, so the returned array stays valid and
    // the list can be reused by the next search.
    IComponent[] result = this.results.toArray(new IComponent[this.results.size()]);
    this.results.clear();
    // Reset so that every search must choose its filter again rather than inherit the previous
    // one.
    this.activeFilter = null;
    return result;
  }

  /**
   * Get the bounds for a component.
   *
   * @param component The component to get the bounds for.
   * @param cmin      The point to put the bounds min coordinates to. An existing object is used to
   *                  avoid unnecessary creation of garbage
   * @param cmax      The point to put the bounds max coordinates to. An existing object is used to
   *                  avoid unnecessary creation of garbage
   *
   * @return always true
   */
  public final boolean getBounds(IComponent component, Point3d cmin, Point3d cmax) {
    // The result is written into the caller's points, not the shared search bounds, so no lock is
    // needed.
    Java3dPlugin.getInstance().getSceneModel().getBounds(component, cmin, cmax);
    return true;
  }
}
