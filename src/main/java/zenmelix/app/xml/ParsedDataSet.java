/*
 * Holds the four attributes of the backgrounds element; ParserXML fills the package-private fields
 * directly and callers read them through the getters.
 */
package zenmelix.app.xml;

/**
 * The web backgrounds descriptor: backgrounds <nameBack><n><extension> for n from numStart,
 * numBack of them.
 */
public class ParsedDataSet {

	int numBack;
	int numStart;
	String extension;
	String nameBack;

	public int getNumBack() {
		return numBack;
	}

	public int getNumStart() {
		return numStart;
	}

	public String getExtension() {
		return extension;
	}

	public String getNameBack() {
		return nameBack;
	}
}
