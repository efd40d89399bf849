// Stand-in for the Briveno platform SDK (not served by any registry): a payment order; the game fills the
// request fields, the SDK fills the rest when the order is paid.
package com.briveno.qknplatform.entity;

public class Order {
	public String id;
	public String orderid;
	public String userid;
	public String goods_count;
	public String amount;
	public String pay_channel;
	public String virtual_flag;
	public String order_flag;
	public int pay_flag;
	public String pay_note;
	public String pay_succ_time;
	public String raw_add_time;
	public String productid;
	public String product_name;
	public float product_price;
	public String paycode;

	@Override
	public String toString() {
		return "Order{id=" + id + ", orderid=" + orderid + ", userid=" + userid + ", goods_count=" + goods_count
				+ ", amount=" + amount + ", pay_channel=" + pay_channel + ", virtual_flag=" + virtual_flag
				+ ", order_flag=" + order_flag + ", pay_flag=" + pay_flag + ", pay_note=" + pay_note
				+ ", pay_succ_time=" + pay_succ_time + ", raw_add_time=" + raw_add_time + ", productid=" + productid
				+ ", product_name=" + product_name + ", product_price=" + product_price + ", paycode=" + paycode + "}";
	}
}
