/*
 * Holds one prescribed drug line: name, spec, dose, frequency, quantity, route and advice, all
 * stored as given. route has a setter but no getter in this class.
 */
package net.zalneria.app.bean;

public class Recipes extends Entity {
	private String advice;
	/**
	 * dose, frequency and quantity are free-form strings, so their units and formats are whatever
	 * the caller supplied.
	 */
	private String dose;
	private String frequency;
	private String name;
	private String quantity;
	private String route;
	private String spec;

	public String getAdvice() {
		return advice;
	}

	public void setAdvice(String advice) {
		this.advice = advice;
	}

	public String getDose() {
		return dose;
	}

	public void setDose(String dose) {
		this.dose = dose;
	}

	public String getFrequency() {
		return frequency;
	}

	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getQuantity() {
		return quantity;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public void setRoute(String route) {
		this.route = route;
	}

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}
}
