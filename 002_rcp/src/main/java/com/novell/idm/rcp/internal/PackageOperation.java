/*
 * Runs a headless package workflow for one identity vault, its catalog and one driver set. A
 * driver selection string becomes a list of package short names. populatePackages imports each
 * driver's base package and its dependencies into the catalog and records them in
 * DriverInformation entries. generatePackagePromptsOnDrivers then writes one "<driver>.properties"
 * prompt file per entry, and installPackagesOnDrivers reads prompt answers back from the file of
 * the same name while it installs, upgrades or downgrades each package on the vault, the driver
 * set or the matching drivers. validatePrompts afterwards checks the patched prompt values that
 * installation left on each package as transient data.
 */
package com.novell.idm.rcp.internal;

import com.novell.core.defs.StatusResult;
import com.novell.core.util.HeadlessLog;
import com.novell.core.util.JavaUtil;
import com.novell.core.util.XmlUtil;
import com.novell.idm.IdmModel;
import com.novell.idm.deploy.internal.DeployFactory;
import com.novell.idm.model.Application;
import com.novell.idm.model.Driver;
import com.novell.idm.model.DriverSet;
import com.novell.idm.model.IdentityVault;
import com.novell.idm.model.IdmCatalog;
import com.novell.idm.model.IdmPackage;
import com.novell.idm.model.Item;
import com.novell.idm.packages.IPackageInfo;
import com.novell.idm.packages.PackageBundle;
import com.novell.idm.packages.PackageException;
import com.novell.idm.packages.PackagePrompt;
import com.novell.idm.packages.PackageUtil;
import com.novell.idm.packages.PendingOperation;
import com.novell.idm.packages.SupportedDriverInfo;
import com.novell.idm.rcp.DesignerActivator;
import com.novell.idm.rcp.prompts.DriverPromptsResponse;
import com.novell.idm.services.ModelItemManager;
import com.novell.nds.dirxml.engine.gcv.GCVException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.module.ModuleDescriptor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.emf.common.util.EList;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.w3c.dom.Document;

public class PackageOperation {

	/**
	 * The display name, short name and Java module constants come in groups of four, in the same
	 * order as the bits read by getDriversToInstall and createDrivers.
	 */
	private static String REPORTING_DRIVER_NAME = "Data collection Service";

	private static String REPORTING_DRIVER_SHORT_NAME = "NOVLIDMDCSB";

	private static String REPORTING_DRIVER_MODULE = "com.novell.nds.dirxml.driver.dcsshim.DCSShim";

	private static String REST_DRIVER_NAME = "Managed System Gateway";

	private static String REST_DRIVER_SHORT_NAME = "NOVLIDMMSGWB";

	private static String REST_DRIVER_MODULE = "com.novell.nds.dirxml.driver.msgateway.MSGatewayDriverShim";

	private static String UA_DRIVER_NAME = "User Application";

	private static String UA_DRIVER_SHORT_NAME = "NOVLUABASE";

	private static String UA_DRIVER_MODULE = "com.novell.idm.driver.ComposerDriverShim";

	private static String ROLES_DRIVER_NAME = "Role and Resource Service Driver";

	private static String ROLES_DRIVER_SHORT_NAME = "NOVLRSERVB";

	private static String ROLES_DRIVER_MODULE = "com.novell.nds.dirxml.driver.nrf.NRFDriverShim";

	LinkedHashMap<String, String> reportingProps = new LinkedHashMap<String, String>();

	LinkedHashMap<String, String> restProps = new LinkedHashMap<String, String>();

	/**
	 * Returned by the public int methods on failure; success is 0.
	 */
	private static int EXIT_ERROR = -1;

	private IdentityVault m_vault;

	private IdmCatalog m_catalog;

	private String m_packageDir;

	/**
	 * Receives each bundle that addPackages installed and started.
	 */
	private List<Bundle> m_bundles;

	/**
	 * Target for driver-set packages (type 3), and the set searched for drivers when installing or
	 * generating prompts.
	 */
	private DriverSet m_dSet;

	public PackageOperation(IdentityVault vault, IdmCatalog catalog, DriverSet dSet, String packageDir) {
		m_vault = vault;
		m_catalog = catalog;
		m_packageDir = packageDir;
		m_dSet = dSet;
		m_bundles = new ArrayList<Bundle>();
	}

	/**
	 * Returns 0 or EXIT_ERROR. driversInfo is filled in place. Any status result collected on the
	 * way counts as failure, even when no exception was thrown, including those added by
	 * PackageUtil.getDependencyBundles.
	 */
	public int populatePackages(List<String> driversList,
			HashMap<String, ArrayList<String>> dependentPackages, List<DriverInformation> driversInfo, boolean populateOnlyMandatory) {
		int error = 0;
		List<StatusResult> sr = new ArrayList<StatusResult>();
		try {
			populateLatestValuesDependencyMap(sr, driversList,
					dependentPackages, driversInfo, populateOnlyMandatory);
		} catch (PackageException e) {
			HeadlessLog.info("Error while calculating Dependency map: "
					+ e.getLocalizedMessage());
			error = EXIT_ERROR;
		}
		// Every status result is logged before returning, so one run reports all missing or
		// unimported packages rather than only the first.
		if (sr != null && sr.size() > 0) {
			for (int i = 0; i < sr.size(); i++) {
				StatusResult log = sr.get(i);
				String message = "Error while importing packages:  "
						+ sr.get(i).getMessage();
				if (log.getThrowable() != null) {
					message += " , " + log.getThrowable().getMessage();
				}
				HeadlessLog.error(message);
			}
			error = EXIT_ERROR;
			return error;
		}

		return error;
	}

	/**
	 * Logs one numbered line per base bundle that lists supported drivers, giving short name,
	 * version and the display names joined by ";". Bundles with no supported-driver list are
	 * skipped and do not use up a number.
	 */
	public void printBasePackages(List<PackageBundle> bundles) {
		if (bundles != null) {
			HeadlessLog.info("Bundles List");
			int iPackage = 0;
			for (PackageBundle bundle : bundles) {
				List<SupportedDriverInfo> supportedInfo = bundle
						.getSupportedDrivers();
				if (supportedInfo != null) {
					StringBuilder sb = new StringBuilder();
					for (SupportedDriverInfo driverInfo : supportedInfo) {
						sb.append(driverInfo.getM_displayName());
						sb.append(";");
					}
					HeadlessLog.info(iPackage++ + ". " + bundle.getShortName()
							+ " , "
							+ bundle.getPackageVersion().getVersion() + ", "
							+ sb.toString());
				}
			}
		}

	}

	/**
	 * A numeric option is a bit mask: 1 reporting, 2 REST gateway, 4 user application, 8 roles. An
	 * empty option defaults to 3. For example "5": 5%2=1 adds NOVLIDMDCSB, 5/2=2 gives no REST,
	 * 2/2=1 adds NOVLUABASE, and 1/2=0 adds nothing more. Bits above 8 are ignored. A negative
	 * number yields an empty list, because Java's % never gives 1 for it. A non-numeric option is
	 * read as a package list instead.
	 */
	public List<String> getDriversToInstall(String driverOptions,
			HashMap<String, ArrayList<String>> dependentPackagesList) {
		int iDriverOptions = 3;
		List<String> driversList = null;

		try {

			if (JavaUtil.hasString(driverOptions)) {
				iDriverOptions = Integer.parseInt(driverOptions);
			}

			driversList = new ArrayList<String>();
			// The dependency map is changed only by the non-numeric path.
			if (iDriverOptions % 2 == 1) {
				driversList.add(REPORTING_DRIVER_SHORT_NAME);
			}

			iDriverOptions = iDriverOptions / 2;
			if (iDriverOptions % 2 == 1) {
				driversList.add(REST_DRIVER_SHORT_NAME);
			}

			iDriverOptions = iDriverOptions / 2;
			if (iDriverOptions % 2 == 1) {
				driversList.add(UA_DRIVER_SHORT_NAME);
			}

			iDriverOptions = iDriverOptions / 2;
			if (iDriverOptions % 2 == 1) {
				driversList.add(ROLES_DRIVER_SHORT_NAME);
			}
		} catch (NumberFormatException e) {
			return parseDriversToInstall(driverOptions, dependentPackagesList);
		}
		return driversList;
	}

	/**
	 * The list is ";"-separated, and an entry may be "pkg:dep" to attach an extra package to pkg.
	 * For example "A;B:C;B:D" returns [A, B] and maps B to [C, D]. Duplicate names and duplicate
	 * deps are kept once. Parts after a second colon are ignored, and StringTokenizer drops empty
	 * entries. The map must be non-null whenever any entry contains a colon.
	 */
	private List<String> parseDriversToInstall(String url,
			HashMap<String, ArrayList<String>> dependentPackagesList) {
		List<String> packageNames = new ArrayList<String>();
		StringTokenizer st1 = new StringTokenizer(url, ";");
		while (st1.hasMoreTokens()) {
			String fPkg = st1.nextToken();
			StringTokenizer st2 = new StringTokenizer(fPkg, ":");
			if (st2.countTokens() == 1) {
				fPkg = st2.nextToken();
			} else {
				fPkg = st2.nextToken();
				String depPkg = st2.nextToken();
				ArrayList<String> depPackages = dependentPackagesList.get(fPkg);
				if (depPackages == null) {
					depPackages = new ArrayList<String>();
				}
				if (!depPackages.contains(depPkg)) {
					depPackages.add(depPkg);
				}
				dependentPackagesList.put(fPkg, depPackages);
			}
			if (!packageNames.contains(fPkg)) {
				packageNames.add(fPkg);
			}
		}
		return packageNames;
	}

	/**
	 * Returns null when no bundles are known at all, but an empty list when bundles exist and none
	 * is a base package.
	 */
	public List<PackageBundle> getBasePackages() {
		HashMap<String, PackageBundle> bundleHM = PackageUtil
				.getPackageBundles();
		List<PackageBundle> baseBundles = new ArrayList<PackageBundle>();
		final Collection<PackageBundle> packageBundles = bundleHM.values();
		if (packageBundles == null || packageBundles.size() < 1) {
			return null;
		}
		for (PackageBundle pkg : packageBundles) {
			if (pkg.getBasePackage() == true) {
				baseBundles.add(pkg);
			}
		}
		return baseBundles;
	}

	/**
	 * Only the highest version of the short name is considered, so asking for an older version
	 * that is present still fails. The basic version must match case-insensitively. Returns the
	 * catalog package if it is already imported, otherwise imports it and reads it back. Returns
	 * null on any failure.
	 */
	public IdmPackage importPackage(String packageShortName,
			String packageVersion) {
		HashMap<String, PackageBundle> bundleHM = PackageUtil
				.getPackageBundles();
		PackageException ex = null;
		StringBuilder exceptionMsg = new StringBuilder();
		final Collection<PackageBundle> packageBundles = bundleHM.values();
		if (packageBundles == null || packageBundles.size() < 1)
			return null;
		PackageBundle pkgBundle = getBundle(packageBundles, packageShortName);
		if (pkgBundle == null
				|| pkgBundle.getPackageVersion().getBasicVersion()
						.equalsIgnoreCase(packageVersion) == false) {
			HeadlessLog
					.error("Can't find UserApp package with the version "
							+ packageVersion);
			return null;
		}
		try {
			// The catalog lookup uses the full version, while the match above used the basic
			// version.
			IdmPackage pkg = m_catalog.getPackageByIdAndVersion(pkgBundle
					.getPackageId(), pkgBundle.getPackageVersion()
					.getVersion());
			if (pkg != null) {
				HeadlessLog.info(" Package Already imported ");
				return pkg;
			}
			exceptionMsg.append("Importing package: "
					+ pkgBundle.getShortName() + " version: "
					+ pkgBundle.getPackageVersion().getVersion());
			PackageUtil.doImport(m_catalog, pkgBundle, false);
			pkg = m_catalog.getPackageByIdAndVersion(pkgBundle.getPackageId(),
					pkgBundle.getPackageVersion().getVersion());
			return pkg;
		} catch (PackageException e) {
			ex = e;
			exceptionMsg.append(pkgBundle.getFileName()).append(":");
			exceptionMsg.append(ex.getMessage());
			exceptionMsg.append("\n");
			if (exceptionMsg.length() > 0) {
				HeadlessLog.error(exceptionMsg.toString());
			}
		}
		return null;
	}

	/**
	 * Entries that are already IdmPackage are in the catalog and are skipped. Every other entry
	 * must be a PackageBundle, or the cast fails. A failed import does not stop the loop. All
	 * failures are logged together at the end, and nothing is thrown, so callers detect failures
	 * by querying the catalog afterwards.
	 */
	public void importPackages(List<IPackageInfo> packageBundles) {
		StringBuilder exceptionMsg = new StringBuilder();
		PackageException ex = null;
		if (packageBundles == null || packageBundles.size() < 1) {
			return;
		}

		for (IPackageInfo info : packageBundles) {
			if (info instanceof IdmPackage) {
				continue;
			}
			PackageBundle bundle = (PackageBundle) info;
			try {
				IdmPackage pkg = m_catalog.getPackageByIdAndVersion(bundle
						.getPackageId(), bundle.getPackageVersion()
						.getVersion());
				if (pkg != null) {
					continue;
				}
				HeadlessLog.info("Importing package: " + bundle.getShortName()
						+ " version: "
						+ bundle.getPackageVersion().getVersion());
				PackageUtil.doImport(m_catalog, bundle, false);
			} catch (PackageException e) {
				ex = e;
				exceptionMsg.append(bundle.getFileName()).append(":");
				exceptionMsg.append(ex.getMessage());
				exceptionMsg.append("\n");
			}
		}
		if (exceptionMsg.length() > 0) {
			HeadlessLog.error(exceptionMsg.toString());
		}
	}

	/**
	 * Returns the first package in list order whose short name matches ignoring case. A null
	 * version accepts any version, and otherwise the full version must match ignoring case.
	 */
	private IdmPackage getPackageByShortNameAndVersion(
			List<IdmPackage> packages, String shortName, String version) {
		for (IdmPackage pkg : packages) {
			if (pkg.getShortName() != null
					&& pkg.getShortName().equalsIgnoreCase(shortName) == true) {
				if (version == null
						|| (pkg.getPackageVersion().getVersion()
								.equalsIgnoreCase(version))) {
					return pkg;
				}
			}
		}
		return null;

	}

	/**
	 * m_packageDir may hold several directories separated by ":". Entries that are not directories
	 * are skipped. Each remaining file in a directory is installed as an OSGi bundle through a
	 * file URL and started.
	 */
	public void addPackages() {
		HeadlessLog.info("Adding Packages");
		if (JavaUtil.hasString(m_packageDir)) {
			StringTokenizer tok = new StringTokenizer(m_packageDir, ":");
			while (tok.hasMoreTokens()) {
				String packageDirPath = tok.nextToken();
				File packageDir = new File(packageDirPath);
				if (packageDir == null || packageDir.isDirectory() == false) {
					continue;
				}
				String[] files = packageDir.list();
				for (int i = 0; i < files.length; i++) {
					String file = files[i];
					// Version-control folders, feature directories and prompt property files are
					// not bundles and are not installed.
					if (file.equalsIgnoreCase(".svn")
							|| file.contains(".feature_")
							|| file.contains(".properties")) {
						continue;
					}
					BundleContext context = DesignerActivator
							.getBundleContext();
					String filePath = "file:///" + packageDirPath
							+ File.separator + file;
					try {
						// A bundle whose start fails is not added to m_bundles, because the
						// exception skips the add.
						Bundle bundle = context.installBundle(filePath);
						bundle.start();
						m_bundles.add(bundle);
					} catch (BundleException e) {
						// Already installed or unreadable bundles are skipped silently
						if (JavaUtil.hasString(e.getMessage())
								&& e.getMessage().contains(
										"has already been installed from") == false
								&& e.getMessage().contains(
										"singleton version selected") == false
								&& e.getMessage().contains(
										"error occurred trying to read the bundle") == false) {
							HeadlessLog.info("can't load the bundle," + filePath
									+ " ,error-->" + e.getMessage());
						}
						continue;
					}

				}
			}
		}
		HeadlessLog.info("Added Packages");
	}

	/**
	 * Driver names here are the package short names from driversList, so existing drivers are
	 * found by display name or by base package. When none exists, a driver is created only if the
	 * catalog holds that base package at the version recorded for it. The new driver gets the best
	 * available application, which is also added to the vault domain.
	 */
	public List<Driver> getDrivers(DriverSet dSet,
			List<DriverInformation> driversInfo) {
		List<Driver> driverList = new ArrayList<Driver>();
		// The full catalog list is read once and reused for every driver entry.
		List<IdmPackage> pkgs = m_catalog.getAllPackages();
		if (driversInfo == null || driversInfo.size() <= 0) {
			return driverList;
		}
		for (DriverInformation driverInfo : driversInfo) {
			List<Driver> drivers = getDrivers(dSet, driverInfo.getDriverName(),
					null);
			if (drivers.isEmpty()) {
				HashMap<String, String> depPkgs = driverInfo
						.getDependentPackages();
				IdmPackage pkg = getPackageByShortNameAndVersion(pkgs,
						driverInfo.getBasePackageName(), depPkgs
								.get(driverInfo.getBasePackageName()));
				// A non-base package would not make a usable new driver, so that entry gets no
				// driver.
				if (pkg == null || pkg.getBasePackage() == false) {
					continue;
				}
				Driver driver = DeployFactory.createDriver(dSet, driverInfo
						.getDriverName());
				final Application app = ModelItemManager.getInstance()
						.getBestAvailableApp(driver);
				m_vault.getDomain().getDomainItems().add(app);
				driver.setApplication(app);
				driverList.add(driver);
			} else {
				driverList.addAll(drivers);
			}
		}
		return driverList;
	}

	/**
	 * Unlike getDrivers, this returns only the first hit and matches any installed package, not
	 * just the base package. Returns null when nothing matches. A name match wins before packages
	 * are checked.
	 */
	private Driver getDriver(DriverSet dSet, String pkgName, String version) {
		EList<Driver> drivers = dSet.getDrivers();
		Driver pkgDriver = null;
		for (Driver driver : drivers) {
			if (JavaUtil.hasString(driver.getName())
					&& driver.getName().equalsIgnoreCase(pkgName) == true) {
				pkgDriver = driver;
				break;
			}
			EList<IdmPackage> packages = driver.getInstalledPackages();
			if (packages == null || packages.size() <= 0) {
				continue;
			}
			for (IdmPackage pkg : packages) {
				if (pkg.getShortName().equalsIgnoreCase(pkgName) == false) {
					continue;
				}
				if (JavaUtil.hasString(version)
						&& version.equalsIgnoreCase(pkg.getPackageVersion()
								.getVersion()) == false) {
					continue;
				}
				pkgDriver = driver;
				break;
			}
			if (pkgDriver != null) {
				break;
			}
		}
		return pkgDriver;
	}

	/**
	 * Collects every driver whose name matches or whose base package has this short name and, when
	 * given, this version. Each driver appears once. An empty or null version matches any version.
	 */
	private List<Driver> getDrivers(DriverSet dSet, String pkgName,
			String version) {
		EList<Driver> drivers = dSet.getDrivers();
		List<Driver> pkgDrivers = new ArrayList<Driver>();
		for (Driver driver : drivers) {
			if (JavaUtil.hasString(driver.getName())
					&& driver.getName().equalsIgnoreCase(pkgName) == true) {
				if (pkgDrivers.contains(driver) == false) {
					pkgDrivers.add(driver);
				}
				continue;
			}
			IdmPackage pkg = PackageUtil.getBasePackage(driver);
			if (pkg == null
					|| pkg.getShortName().equalsIgnoreCase(pkgName) == false) {
				continue;
			}
			if (JavaUtil.hasString(version)
					&& version.equalsIgnoreCase(pkg.getPackageVersion()
							.getVersion()) == false) {
				continue;
			}
			if (pkgDrivers.contains(driver) == false) {
				pkgDrivers.add(driver);
			}
		}
		return pkgDrivers;
	}

	/**
	 * type uses the same bits as getDriversToInstall. For example 9 creates the reporting and
	 * roles drivers. Each created driver gets its Java module and an application added to the
	 * vault domain. The reporting and REST applications are renamed to the driver name, and the
	 * user application and roles applications get a fixed type instead.
	 */
	@SuppressWarnings("unused")
	private List<Driver> createDrivers(DriverSet dSet, int type) {
		List<Driver> driverList = new ArrayList<Driver>();
		int temp = type;
		if (temp % 2 == 1) {
			Driver reportingDriver = DeployFactory.createDriver(dSet,
					REPORTING_DRIVER_NAME);
			reportingDriver.setJavaModule(REPORTING_DRIVER_MODULE);
			final Application app = ModelItemManager.getInstance()
					.getBestAvailableApp(reportingDriver);
			app.setName(REPORTING_DRIVER_NAME);
			m_vault.getDomain().getDomainItems().add(app);
			reportingDriver.setApplication(app);
			driverList.add(reportingDriver);
		}
		temp = temp / 2;
		if (temp % 2 == 1) {
			Driver restDriver = DeployFactory.createDriver(dSet,
					REST_DRIVER_NAME);
			restDriver.setJavaModule(REST_DRIVER_MODULE);
			final Application app = ModelItemManager.getInstance()
					.getBestAvailableApp(restDriver);
			app.setName(REST_DRIVER_NAME);
			m_vault.getDomain().getDomainItems().add(app);
			restDriver.setApplication(app);
			driverList.add(restDriver);
		}

		temp = temp / 2;
		if (temp % 2 == 1) {
			Driver uaDriver = DeployFactory
					.createDriver(dSet, UA_DRIVER_NAME);
			uaDriver.setJavaModule(UA_DRIVER_MODULE);
			final Application app = ModelItemManager.getInstance()
					.getBestAvailableApp(uaDriver);
			app.setType("NProv");
			m_vault.getDomain().getDomainItems().add(app);
			uaDriver.setApplication(app);
			driverList.add(uaDriver);
		}
		temp = temp / 2;
		if (temp % 2 == 1) {
			Driver rolesDriver = DeployFactory.createDriver(dSet,
					ROLES_DRIVER_NAME);
			rolesDriver.setJavaModule(ROLES_DRIVER_MODULE);
			final Application app = ModelItemManager.getInstance()
					.getBestAvailableApp(rolesDriver);
			app.setType("NrfApp");
			m_vault.getDomain().getDomainItems().add(app);
			rolesDriver.setApplication(app);
			driverList.add(rolesDriver);
		}
		return driverList;
	}

	/**
	 * Recurses from vault to its driver sets and from a driver set to its drivers, then checks the
	 * target's own installed packages. A driver target skips straight to its packages. Children
	 * return only 0 or EXIT_ERROR, so the result is 0 or EXIT_ERROR, and every failure is logged
	 * before returning.
	 */
	public int validatePrompts(Item target) {
		int finalError = 0;
		int error = 0;

		if (target instanceof IdentityVault) {
			final IdentityVault vault = (IdentityVault) target;
			final EList<DriverSet> dSets = vault.getDriverSets();
			if (dSets != null && dSets.size() > 0) {
				for (DriverSet dSet : dSets) {
					error = validatePrompts(dSet);
					if (error != 0) {
						finalError = error;
					}
				}
			}
		} else if (target instanceof DriverSet) {
			final DriverSet dSet = (DriverSet) target;
			final EList<Driver> drivers = dSet.getDrivers();
			if (drivers != null && drivers.size() > 0) {
				for (Driver driver : drivers) {
					error = validatePrompts(driver);
					if (error != 0) {
						finalError = error;
					}
				}
			}
		}

		final List<IdmPackage> packages = PackageUtil
				.getInstalledPackages(target);
		if (packages == null || packages.size() <= 0) {
			return finalError;
		}
		for (IdmPackage pkg : packages) {
			// Prompts patched during installation are stored as transient data and take precedence
			// over the package's stored prompts.
			List<PackagePrompt> prompts = (List<PackagePrompt>) pkg
					.getTransientData("package-prompts");
			if (prompts == null) {
				prompts = pkg.getPackagePrompts();
			}
			// infoMap is shared by all prompts of one package and filled during validation. A
			// failing value name is looked up in it to log a readable display name instead.
			Map<String, String> infoMap = new HashMap<String, String>();
			if (prompts == null || prompts.size() <= 0) {
				continue;
			}
			for (PackagePrompt prompt : prompts) {
				final String xmlString = prompt.getGCVResponses();
				if (xmlString == null) {
					continue;
				}
				final Document responseDoc = XmlUtil.parseXMLDocument(xmlString)
						.getXMLDocument();
				try {
					// Validation stops at the first bad value of a prompt, so each prompt logs at
					// most one error per run.
					IdmModel.validateGCVData(responseDoc, true, infoMap);
				} catch (GCVException gcvEx) {
					String valueName = gcvEx.getValueName();
					final String displayName = infoMap.get(valueName);
					if (JavaUtil.hasString(displayName)) {
						valueName = displayName;
					}

					final int errCode = gcvEx.getCode();
					final String errDesc = IdmModel.getGCVErrorDesc(errCode, valueName);

					HeadlessLog
							.error("Target: " + target.getName()
									+ ", Target Type:  " + target.getType()
									+ ", Package Name:  "
									+ pkg.getShortName() + ", Prompt Name: "
									+ prompt.getName() + ", Error: "
									+ errDesc);
					finalError = EXIT_ERROR;
				}

			}
		}
		return finalError;

	}

	/**
	 * Returns EXIT_ERROR for an empty list. Missing packages are logged but do not change the
	 * result. error is never reset between drivers, so after one failure no later driver logs the
	 * success line, and the method returns EXIT_ERROR.
	 */
	public int installPackagesOnDrivers(List<DriverInformation> driversInfo) {
		int error = 0;
		HeadlessLog.info("Installing Packages");
		if (driversInfo.isEmpty()) {
			HeadlessLog.info("No Drivers to install packages");
			error = EXIT_ERROR;
			return error;
		}
		List<IdmPackage> pkgs = m_catalog.getAllPackages();
		DriverPromptsResponse pr;
		for (DriverInformation driverInfo : driversInfo) {
			String driverName = driverInfo.getDriverName();
			HashMap<String, String> props = driverInfo.getDependentPackages();
			// Reads answers from the file generatePackagePromptsOnDrivers wrote for this driver
			// name.
			pr = new DriverPromptsResponse(driverName, driverName
					+ ".properties");
			// When driversInfo comes from populatePackages, the map is a LinkedHashMap, so
			// packages install in dependency order.
			for (Object key : props.keySet()) {
				try {
					IdmPackage pkg = getPackageByShortNameAndVersion(pkgs, (String) key,
							props.get(key));
					if (pkg != null) {
						List<Item> targets = new ArrayList<Item>();
						// package types: 4 = identity vault, 3 = driver set, otherwise driver
						if (pkg.getPackageType().intValue() == 4) {
							targets.add(m_vault);
						} else if (pkg.getPackageType().intValue() == 3) {
							targets.add(m_dSet);
						} else {
							// Every driver in the set that matches by name or base package gets
							// the package. If none matches, nothing is installed for this package.
							targets.addAll(getDrivers(m_dSet, driverName, null));
						}
						installPackageOnTargets(pkg, targets, pr);
					} else
						HeadlessLog.error("Couldn't get package --> " + key
								+ "," + props.get(key));
				} catch (PackageException e) {
					error = EXIT_ERROR;
					HeadlessLog.error("Getting error while installing package"
							+ e.getMessage());
					List<StatusResult> sr = e.getStatusResults();
					if (sr != null && sr.size() > 0) {
						for (StatusResult result : sr) {
							HeadlessLog.info(result.getMessage());
							if (result.getThrowable() != null)
								result.getThrowable().printStackTrace();
						}
					}
				}
			}
			if (error == 0) {
				HeadlessLog.info("Installed all packages succesfully for "
						+ driverName);
			}
		}
		HeadlessLog.info("Installed Packages");
		return error;
	}
	

	/**
	 * The first step clears previously patched prompts so that a failure cannot leave stale values
	 * behind. For each target it decides install, upgrade, downgrade or skip. It fills the package
	 * prompts from the prompt response, stores them as transient data for validatePrompts, and
	 * then carries out the operation. The first PackageException stops the remaining targets.
	 */
	private void installPackageOnTargets(IdmPackage pkg, List<Item> targets, DriverPromptsResponse pr) throws PackageException {
		final List<PackagePrompt> pkgPrompts = pkg.getPackagePrompts();
		final String pkgID = pkg.getShortName();
			pkg.setTransientData("package-prompts", null);
			DriverPromptsResponse prs;
		for (Item target: targets) {
			// Marks the current target on the package so that the patching and install steps can
			// find it.
			pkg.setTransientData("pkg-install-target", target);
			PendingOperation po = checkPackageOperation(target, pkg);
				prs = pr;
			// operations: 0 = retain version, 1 = new package, 3 = upgrade, 4 = downgrade
			if (4 == po.getOperation() ||
				3 == po.getOperation()) {
					// For a version change, answers come from a file named after the target
					// instead of the driver.
					prs = new DriverPromptsResponse(target.getName(),
									target.getName() + ".properties");
			}

			for (PackagePrompt pkgPrompt : pkgPrompts) {
				// Each prompt is patched with the answers for this package short name and prompt
				// name before installation.
				final String output = PackageUtil.patchAllGCVValues(pkg, prs
						.getPrompts(pkgID, pkgPrompt.getName()), pkgPrompt, target);
				HeadlessLog.debug(output);
			}
				pkg.setTransientData("package-prompts", pkgPrompts);
			switch (po.getOperation()) {
			case 1:
				installPackage(target, pkg);
				break;
			case 3:
				HeadlessLog.info("Upgrading the package " + pkg.getName() + " on " + target.getName() + " from "
							+ po.getInitialIdmPackage().getPackageVersion().getVersion() + " to "
							+ po.getIdmPackage().getPackageVersion().getVersion());
				// Both packages point to each other before the old version is uninstalled, so the
				// uninstall and install steps can treat it as a version change rather than a plain
				// removal.
				po.getInitialIdmPackage().setTransientData("pkg-version-change", po.getIdmPackage());
				po.getIdmPackage().setTransientData("pkg-version-change", po.getInitialIdmPackage());
				po.getIdmPackage().setTransientData("pkg-install-target", target);
				uninstallPackage(target, po.getInitialIdmPackage());
				installPackage(target, pkg);
				break;
			case 4:
				HeadlessLog.info("Downgrading the package " + pkg.getName() + " on " + target.getName() + " from "
							+ po.getInitialIdmPackage().getPackageVersion().getVersion() + " to "
							+ po.getIdmPackage().getPackageVersion().getVersion());
				po.getInitialIdmPackage().setTransientData("pkg-version-change", po.getIdmPackage());
				po.getIdmPackage().setTransientData("pkg-version-change", po.getInitialIdmPackage());
				po.getIdmPackage().setTransientData("pkg-install-target", target);
				uninstallPackage(target, po.getInitialIdmPackage());
				installPackage(target, pkg);
				break;
			
			case 0:
				// continueOnPackageInstall returns true, so an equal installed version is logged
				// and skipped.
				boolean continueVal = continueOnPackageInstall();
				if (continueVal == true) {
					HeadlessLog.info("Couldn't install package "
							+ pkg.getShortName() + "  on "
							+ target.getName() + " : already installed");
					continue;
				} else {
					uninstallPackage(target, pkg);
					installPackage(target, pkg);
				}
			}
		}
	}

	/**
	 * Logs only after PackageUtil.uninstallPackage succeeds. A failure propagates to
	 * installPackageOnTargets without a log line here.
	 */
	private void uninstallPackage(Item target, IdmPackage pkg)
			throws PackageException {
			PackageUtil.uninstallPackage(target, pkg);
			HeadlessLog.info("Uninstalled package from " + target.getName() + " -->"
					+ pkg.getShortName() + "," + pkg.getPackageVersion().getVersion());

	}

	/**
	 * The cast follows the package type, so the target must be an IdentityVault for type 4, a
	 * DriverSet for 3 and a Driver for 2. Any other type installs nothing and logs nothing.
	 */
	private void installPackage(Item target, IdmPackage pkg)
			throws PackageException {
		if (pkg.getPackageType().intValue() == 4) {
			PackageUtil.installPackage((IdentityVault) target, pkg);
			HeadlessLog.info("Installed Identity Vault package-->"
					+ pkg.getShortName() + "," + pkg.getPackageVersion().getVersion());
		} else if (pkg.getPackageType().intValue() == 3) {
			PackageUtil.installPackage((DriverSet) target, pkg);
			HeadlessLog.info("Installed Driver Set package --> "
					+ pkg.getShortName() + "," + pkg.getPackageVersion().getVersion());
		} else if (pkg.getPackageType().intValue() == 2) {
			PackageUtil.installPackage((Driver) target, pkg);
			HeadlessLog.info("Installed Driver package --> "
					+ pkg.getShortName() + "," + pkg.getPackageVersion().getVersion());
			// After a base driver package is installed, an application with no type or the
			// "GenericApp" type is given the best available type. If no type is available, it
			// keeps its old type.
			if (pkg.getBasePackage() == true) {
				final Application app = ((Driver) target).getApplication();
				if (JavaUtil.hasString(app.getType()) == false ||
						app.getType().equalsIgnoreCase("GenericApp")) {
				final String type = ModelItemManager.getInstance()
						.getBestAvailableAppType((Driver) target);
				if (JavaUtil.hasString(type)) {
					app.setType(type);
				}
			}
		}
	}
	}

	/**
	 * Fixed at true, which keeps already-installed packages of equal version in place.
	 */
	private boolean continueOnPackageInstall() {
		return true;
	}

	/**
	 * Matches the first installed package whose short name is equal, case-sensitive here unlike
	 * the other lookups. Versions are compared part by part as numbers. An installed version that
	 * sorts higher gives 4 (downgrade), lower gives 3 (upgrade), equal gives 0. No match gives 1
	 * (new install).
	 */
	private PendingOperation checkPackageOperation(Item target,
			IdmPackage targetPkg) {
		EList<IdmPackage> packages = null;
		PendingOperation po = null;
		if (target instanceof IdentityVault) {
			packages = ((IdentityVault) target).getInstalledPackages();
		} else if (target instanceof DriverSet) {
			packages = ((DriverSet) target).getInstalledPackages();
		} else if (target instanceof Driver) {
			packages = ((Driver) target).getInstalledPackages();
		}
		if (packages != null && packages.size() > 0) {
			for (IdmPackage pkg : packages) {
				if (pkg.getShortName().equals(targetPkg.getShortName()) == true) {
					// ModuleDescriptor.Version.parse throws IllegalArgumentException for a version
					// string it cannot parse, such as an empty one.
					int pkgCompare = ModuleDescriptor.Version.parse(pkg.getPackageVersion().getVersion())
							.compareTo(ModuleDescriptor.Version.parse(targetPkg.getPackageVersion().getVersion()));
					po = new PendingOperation(target, pkg);
					po.setIdmPackage(targetPkg);
					// For example, installed "1.0.0" against target "1.0.1" compares below zero,
					// which gives 3, an upgrade.
					if (pkgCompare > 0) {
						po.setOperation(4);
					} else if (pkgCompare < 0) {
						po.setOperation(3);
					} else {
						po.setOperation(0);
					}
					break;
				}
			}
		}
		if (po == null) {
			// No installed package of that short name was found, so the result is a fresh install
			// carrying the target package id.
			po = new PendingOperation(target, targetPkg.getPackageId(),
					1, targetPkg);
		}
		return po;
	}

	/**
	 * Returns the short name of the first installed base package, or null if the driver has none.
	 */
	private String getBasePackageName(Driver driver) {
		EList<IdmPackage> pkgs = driver.getInstalledPackages();
		String basePkgName = null;
		for (IdmPackage pkg : pkgs) {
			if (pkg.getBasePackage() == true) {
				basePkgName = pkg.getShortName();
				break;
			}
		}
		return basePkgName;
	}

	/**
	 * For each driver name, the base bundle is found by the name itself or else by the first extra
	 * package that is a base package. The driver's whole dependency set is then imported into the
	 * catalog and recorded as short name to version in dependency order. Only a null bundle is
	 * reported as missing, and a bundle that failed to import as not imported.
	 */
	private void populateLatestValuesDependencyMap(List<StatusResult> sr,
			List<String> driversList,
			HashMap<String, ArrayList<String>> extraPackages, List<DriverInformation> driversInfo, boolean populateOnlyMandatory) throws PackageException {
		final HashMap<String, PackageBundle> bundleHM = PackageUtil
				.getPackageBundles();
		final Collection<PackageBundle> packageBundles = bundleHM.values();
		if (packageBundles == null || packageBundles.size() < 1) {
			return;
		}
		
		List<PackageBundle> pkgBundleList = new ArrayList<PackageBundle>();
		// An entry is appended to driversInfo only when some bundle was found for that driver
		// name.
		for (String driverName: driversList) {
			DriverInformation driverInfo = new DriverInformation();
			driverInfo.setDriverName(driverName);
			PackageBundle bundle  = getBundle(packageBundles, driverName);
			if (bundle != null && bundle.getBasePackage() == true) {
				driverInfo.setBasePackageName(bundle.getShortName());
			} else {
				// The name is not a base bundle itself, so the extra packages listed for it are
				// searched in order.
				List<String> ePkgs = extraPackages.get(driverName);
				if (ePkgs != null && ePkgs.size() > 0) {
					for (String dep : ePkgs) {
						bundle = getBundle(packageBundles, dep);
						if (bundle != null && bundle.getBasePackage() == true) {
							driverInfo.setBasePackageName(bundle.getShortName());
							break;
						}
					}
				}
			}
			// After the fallback loop, bundle holds the last lookup. If no extra package is a base
			// package, it may be a non-base bundle and processing continues without a base package
			// name. For example, extras [A, B] with only A a base package give A, while with
			// neither a base package the result is B's bundle.
			if (bundle == null) {
				sr.add(new StatusResult(2, "No base package identified for driver  --- " + driverName));
				continue;
			}
			// The list is reused for every driver, so it must be cleared before this driver's base
			// bundle goes first.
			pkgBundleList.clear();
			pkgBundleList.add(bundle);
			List<PackageBundle> extraBundles = null;
			List<String> extraPackageNames = null;
			if (extraPackages != null && extraPackages.size() > 0) {
				extraPackageNames = extraPackages
						.get(driverName);
			}
			if (extraPackageNames != null && extraPackageNames.size() > 0) {
				extraBundles = getExtraBundles(driverName, packageBundles,
						extraPackageNames);
			}
			if (extraBundles != null	&& extraBundles.size() > 0) {
				pkgBundleList.addAll(extraBundles);
			}
	
			// The result may mix catalog packages with bundles still to import, in dependency
			// order. Problems are added to sr.
			List<IPackageInfo> dependencyBundles = PackageUtil
					.getDependencyBundles(pkgBundleList, m_catalog, sr, populateOnlyMandatory);
			importPackages(dependencyBundles);
			LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<String, String>();
			for (IPackageInfo pkgInfo: dependencyBundles) {
				IdmPackage pkg = null;
				if (pkgInfo instanceof PackageBundle) {
					PackageBundle pkgBundle = (PackageBundle)pkgInfo;
					// Reading back from the catalog is how an import failure from importPackages
					// is detected.
					pkg = m_catalog.getPackageByIdAndVersion(pkgBundle.getPackageId(), pkgBundle.getPackageVersion().getVersion());
					if (pkg == null) {
						sr.add(new StatusResult(2, "Package not imported --- " + pkgBundle.getShortName() + ", " + pkgBundle.getPackageVersion().getVersion()));
						continue;
					}
				} else {
					pkg = (IdmPackage)pkgInfo;
				}
				// A repeated short name overwrites the version but keeps its first position in the
				// map.
				linkedHashMap.put(pkg.getShortName(), pkg.getPackageVersion().getVersion());
			}
			driverInfo.setDependentPackages(linkedHashMap);
			driversInfo.add(driverInfo);
		}
	}

	/**
	 * Each name resolves to its highest-version bundle. Names with no bundle are dropped without a
	 * report.
	 */
	private List<PackageBundle> getExtraBundles(String key,
			final Collection<PackageBundle> packageBundles,
			List<String> extraPackageNames) {
		List<PackageBundle> extraBundles = new ArrayList<PackageBundle>();
		for (String extraPackageName : extraPackageNames) {
			PackageBundle pkg = getBundle(packageBundles, extraPackageName);
			if (pkg != null) {
				extraBundles.add(pkg);
			}
		}
		return extraBundles;
	}

	/**
	 * Picks the highest version among bundles with this short name, ignoring case. Versions are
	 * compared part by part as numbers, for example "2.0.10" beats "2.0.9". Returns null when no
	 * bundle has the name.
	 */
	private PackageBundle getBundle(
			final Collection<PackageBundle> packageBundles, String pkgName) {
		PackageBundle pkgBundle = null;
		for (PackageBundle pkg : packageBundles) {
			if (pkg.getShortName().equalsIgnoreCase(pkgName) == false) {
				continue;
			}
			// Only a strictly higher version replaces the current pick, so among equal versions
			// the first one seen is kept.
			if (pkgBundle == null) {
				pkgBundle = pkg;
			} else if (ModuleDescriptor.Version.parse(pkgBundle.getPackageVersion().getVersion())
					.compareTo(ModuleDescriptor.Version.parse(pkg.getPackageVersion().getVersion())) < 0) {
				pkgBundle = pkg;
			}
		}
		return pkgBundle;
	}

	/**
	 * Returns a "# Prompts for Package = <name>" header followed by the prompt text, with CRLF
	 * line endings. Vault and driver-set packages use m_vault and m_dSet and ignore target. A
	 * driver package needs a Driver target. An unknown package, a non-Driver target or any other
	 * type returns "".
	 */
	public String generatePackagePrompts(Item target, String pkgShortName,
			String pkgVersion) {
		List<IdmPackage> pkgs = m_catalog.getAllPackages();
		StringBuilder builder = new StringBuilder();
		String prompts = new String();
		IdmPackage pkg = getPackageByShortNameAndVersion(pkgs, pkgShortName,
				pkgVersion);
		if (pkg == null) {
			HeadlessLog.info("Couldn't get package --> " + pkgShortName + ","
					+ pkgVersion);
		}

		else if (pkg.getPackageType().intValue() == 4) {
			prompts = PackageUtil.displayHeadlessPackages(pkg, m_vault);
			builder.append("# Prompts for Package = " + pkg.getShortName()
					+ "\r\n");
			builder.append(prompts);
		} else if (pkg.getPackageType().intValue() == 3) {
			prompts = PackageUtil.displayHeadlessPackages(pkg, m_dSet);
			builder.append("# Prompts for Package = " + pkg.getShortName()
					+ "\r\n");
			builder.append(prompts);

		} else if (pkg.getPackageType().intValue() == 2) {
			if (target instanceof Driver) {
				prompts = PackageUtil.displayHeadlessPackages(pkg, (Driver) target);
				builder.append("# Prompts for Package = " + pkg.getShortName()
						+ "\r\n");
				builder.append(prompts);
			}
		}
		return builder.toString();

	}

	/**
	 * Writes one file per driver, "<driverName>.properties", relative to the working directory,
	 * replacing any existing file. A package whose prompts fail is logged and left out. The
	 * success line is logged even then. The bytes use the platform default charset.
	 */
	public void generatePackagePromptsOnDrivers(
			List<DriverInformation> driversInfo) {
		HeadlessLog.info("Generate Package Prompts");
		if (driversInfo.isEmpty() == true) {
			HeadlessLog.info("No packages to install");
			return;
		}

		StringBuilder builder = null;
		for (DriverInformation driverInfo : driversInfo) {
			String driverName = driverInfo.getDriverName();

			// getDriver may return null when the driver does not exist yet, and then driver-type
			// packages contribute no prompts.
			Driver driver = getDriver(m_dSet, driverName, null);
			builder = new StringBuilder();
			FileOutputStream outStream = null;
			HashMap<String, String> props = driverInfo
					.getDependentPackages();
			builder.append("# Prompts for Driver = " + driverName + "\r\n");
			for (Object key : props.keySet()) {
				try {
					builder.append(generatePackagePrompts(driver, (String) key,
							props.get(key)));
				} catch (Exception e) {
					HeadlessLog
							.info("Getting error while generating prompts for package-->"
									+ e.getMessage());
				}
			}
			HeadlessLog
					.info("Generated prompts for all packages succesfully for "
							+ driverName);
			try {
				outStream = new FileOutputStream(driverName + ".properties");
				outStream.write(builder.toString().getBytes());
			} catch (Exception e) {
				HeadlessLog
						.error("Error while writing prompts to file for driver "
								+ driverName);
			} finally {
				// A failure to close the stream is ignored, and a failed write has already been
				// logged.
				try {
					if (outStream != null) {
						outStream.close();
					}
				} catch (IOException e) {
				}
			}

		}
		HeadlessLog.info("Generated Package Prompts");
	}

	/**
	 * Maps driver display names to base package short names, ignoring case. The REST name instead
	 * matches as a case-sensitive suffix, so any name ending in it maps. Other names return null.
	 */
	private String getBasePackageName(String name) {
		if (name.equalsIgnoreCase(REPORTING_DRIVER_NAME)) {
			return REPORTING_DRIVER_SHORT_NAME;
		}
		if (name.endsWith(REST_DRIVER_NAME)) {
			return REST_DRIVER_SHORT_NAME;
		}

		if (name.equalsIgnoreCase(UA_DRIVER_NAME)) {
			return UA_DRIVER_SHORT_NAME;
		}

		if (name.equalsIgnoreCase(ROLES_DRIVER_NAME)) {
			return ROLES_DRIVER_SHORT_NAME;
		}

		return null;

	}
}
