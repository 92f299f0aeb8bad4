package com.oblario.example;

/**
 * PUBLIC_SIGNATURE_KEY must stay a Base64 X.509 RSA public key, because RedemptionRequestVerifier
 * decodes and parses it on every signature check.
 */
public class GameSettings {

	public static final boolean USE_SIGNATURES = true;       
	//partner identifier string
	public static String PARTNER_NAME = "littleworldsonline";
	//game detail partner site name
	public static String SITE_NAME = "manacrusher_v1";
	//game short name
	public static String GAME_NAME = "manacrusher";
	//RSA public key used to verify server signatures
	public static String PUBLIC_SIGNATURE_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCN7w/p5YM37oopv6fdIeb38i1UbEgJCQLSTS6BpLJsdJE7aIzPnjjqWzXVboo1qQzKiiCRfEZfvtcIvGXxV1gnJ6Yl7XO+YzGmteVuhzsCHwsseTjVYxwppJ3Its0x+ymZaiVW/Y/HiPSOrBoI2FF3ubWOgW+z3cMVsLBZX2vfFQIDAQAB";
	
	//class that grants purchased items
	public static final Class<?> ITEM_GRANTER = ItemGranter.class;
	
}
