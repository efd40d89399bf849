// Stand-in for the T store payment guide helpers (not served by any registry): a payment reply.
package com.skplanet.dev.guide.pdu;

public class Response {
	public static class Result {
		public String code;
		public String txid;
		public String receipt;

		@Override
		public String toString() {
			return "code:" + code + ", txid:" + txid + ", receipt:" + receipt;
		}
	}

	public final Result result = new Result();

	@Override
	public String toString() {
		return "Response{result:{" + result + "}}";
	}
}
