/*
 * Plain holder for one promo app's fields, read and written through getters and setters that check
 * no value. copyOf builds a new entry field by field; the string fields are shared, which is
 * harmless because Java strings are immutable, and versionNumber is copied by value.
 */
package promo.ads;

/**
 * One promo app: its name, icon link, the icon saved on this device, store link and version.
 */
public class AdEntry {

	private String appName;
	private String iconLink;
	private String localIconPath;
	private String playStoreLink;
	private int versionNumber;

	/**
	 * Reads only other and never the entry it is called on, so any instance can serve as the
	 * receiver; a null other throws NullPointerException.
	 */
	public AdEntry copyOf(AdEntry other) {
		AdEntry copy = new AdEntry();
		copy.appName = other.appName;
		copy.iconLink = other.iconLink;
		copy.localIconPath = other.localIconPath;
		copy.playStoreLink = other.playStoreLink;
		copy.versionNumber = other.versionNumber;
		return copy;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getIconLink() {
		return iconLink;
	}

	public void setIconLink(String iconLink) {
		this.iconLink = iconLink;
	}

	public String getLocalIconPath() {
		return localIconPath;
	}

	public void setLocalIconPath(String localIconPath) {
		this.localIconPath = localIconPath;
	}

	public String getPlayStoreLink() {
		return playStoreLink;
	}

	public void setPlayStoreLink(String playStoreLink) {
		this.playStoreLink = playStoreLink;
	}

	public int getVersionNumber() {
		return versionNumber;
	}

	public void setVersionNumber(int versionNumber) {
		this.versionNumber = versionNumber;
	}
}
