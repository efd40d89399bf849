// Stand-in for the Briveno platform SDK (not served by any registry): the signed-in user.
package com.briveno.qknplatform.entity;

public class User {
	public String userid;
	public String nickname;
	public String avatar;
	public String flag;
	public String access_token;
}
