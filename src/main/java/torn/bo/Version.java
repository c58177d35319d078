/*
 * Reads the specification and implementation versions of package torn.bo once, in the static
 * initializer, and prints them. It exposes them as strings, plus a check that compares the build
 * number with a required minimum.
 */
package torn.bo;

public final class Version {

private static final String librarySpecification;
private static final String libraryBuildNumber;


static
{
Package pkg = Package.getPackage("torn.bo");
librarySpecification = pkg.getSpecificationVersion();
libraryBuildNumber = pkg.getImplementationVersion();

System.out.println(pkg.getSpecificationTitle() + " version " + librarySpecification + "/" + libraryBuildNumber);
}


public static boolean isCompatibleWith(int minBuildNumber)
{
try {
	// A null or non-numeric build number makes parseInt throw, which yields false; for example,
	// build "120" with a minimum of 100 gives true.
	return Integer.parseInt(libraryBuildNumber) >= minBuildNumber;
}
catch (NumberFormatException ne)
{}

System.out.println("library build number currupt");
return false;
}

/**
* @return the build number of the torn.bo library
*/
public static String getLibraryBuildNumber()
{
return libraryBuildNumber;
}

/**
* @return the library specification version
*/
public static String getLibrarySpecification()
{
return librarySpecification;
}

}
