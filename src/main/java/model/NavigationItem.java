package model;

/**
 * One row of the navigation drawer: its label and icon.
 */
public class NavigationItem {

	/**
	 * Both are unset until their setters run: title null, icon 0. The icon is a drawable resource
	 * id.
	 */
	private String title;
	private int icon;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}
}
