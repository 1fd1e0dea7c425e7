package com.renlerex.sae.smp;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * The products the application can run as. id is the product id used with the licensing backend
 * (the name of the matching RenlerexProduct); parentFolderName is the folder under the user's home
 * that keeps the licensing files; alwaysRemember keeps those files when the user does not stay
 * logged in.
 */
@ExtensionInterface
public enum Products {
	SMC("SMC", ".renlerex-smc", false),
	SMV_PRO("SMVPro", ".renlerex-smv", true),
	SMV_FREE("SMV", ".renlerex-smv", true),
	SMC_IN_SMV_FREE_MODE("SMV", ".renlerex-smc", false);

	final String id;
	final String parentFolderName;
	final boolean alwaysRemember;

	Products(String id, String parentFolderName, boolean alwaysRemember) {
		this.id = id;
		this.parentFolderName = parentFolderName;
		this.alwaysRemember = alwaysRemember;
	}
}
