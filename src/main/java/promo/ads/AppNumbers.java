package promo.ads;

/**
 * A selection of promo apps: the comma-separated names under "app_numbers".
 */
public class AppNumbers {

	/**
	 * The raw comma-separated text; nothing here splits it into names.
	 */
	private String appNumbers;

	public String getAppNumbers() {
		return appNumbers;
	}

	public void setAppNumbers(String appNumbers) {
		this.appNumbers = appNumbers;
	}
}
