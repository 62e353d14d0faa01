// Stand-in for the OPPO game SDK: an order to pay.
package com.nearme.game.sdk.common.model.biz;

public class PayInfo {
	private final String order;
	private final String attach;
	private final int amount;
	private String productName;
	private String callbackUrl;

	public PayInfo(String order, String attach, int amount) {
		this.order = order;
		this.attach = attach;
		this.amount = amount;
	}

	public void setProductName(String productName) { this.productName = productName; }
	public void setCallbackUrl(String callbackUrl) { this.callbackUrl = callbackUrl; }
	public String getOrder() { return order; }
	public int getAmount() { return amount; }
	public String getProductName() { return productName; }
}
