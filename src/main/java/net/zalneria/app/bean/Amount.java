/*
 * Holds one amount record: a numeric id, plus the amount, time and title, all three kept as
 * strings.
 */
package net.zalneria.app.bean;

public class Amount extends Entity {
	private String amount;
	private long amountId;
	private String time;
	private String title;

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public long getAmountId() {
		return amountId;
	}

	public void setAmountId(long amountId) {
		this.amountId = amountId;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAmount() {
		return amount;
	}

	public String getTime() {
		return time;
	}

	public String getTitle() {
		return title;
	}
}
