/*
 * Passcode attribute whose value is stored encoded. encodePasscode XORs the passcode with a key,
 * then writes each resulting character as two uppercase hex digits. The constructor also builds an
 * encryption-keyword attribute through AttributeFactory and keeps it in siblings.
 */
package com.cymelia.mobileprint;

import java.util.ArrayList;

public class JobPasswordAttribute extends IppAttribute {

	public JobPasswordAttribute() {
		valueType = AttributeKey.SecurePrintPasscode;
		groupType = AttributeKey.XpifOperation;
		name = "job-password";
		displayName = "job-password";
		
		//Setup the Attributes ArrayList
		attributes = new ArrayList<NameValuePair>();
		NameValuePair entry = new NameValuePair("syntax","octetString");
		attributes.add(entry);
		
		AttributeFactory factory = new AttributeFactory();
		XcptAttribute xattr = new XcptAttribute();
		xattr.attributeType = AttributeKey.SecurePrintPasscodeEncryption;
		xattr.value = "xerox-simple-1";
		IppAttribute enc = factory.createAttribute(xattr);
	
		siblings = new ArrayList<IppAttribute>();
		siblings.add(enc);
	}
	
	public void encodePasscode(String passcode) {
		String encrypted = xorWithKey(passcode);
		passcode = toHex(encrypted);
		setValue(passcode);
	}
	
	private static String xorWithKey(String str)
	{
		String key = "";
		
		String out = "";
		for(int i =0;i<str.length();i++){
			out+=(char)(str.charAt(i)^key.charAt(i));
		}
		return out;
	}
	
	private static String toHex(String str){
	   String newout = new String("");
	   
	   // For characters below 256 the result is two hex digits. For example, 'A' (0x41) gives high
	   // nibble 4 -> '4' and low nibble 1 -> '1', so "41". Nibbles 10-15 map to 'A'-'F' through
	   // -10+65, so 0x4F gives "4F".
	   for(int i = 0;i<str.length();i++){
		   int leftOrder=str.charAt(i);
		   leftOrder=leftOrder>>4;
		   char leftHex;
		   if(leftOrder<=9){
			   leftHex = (char) (leftOrder+48);
		   }else{
			   leftHex = (char) (leftOrder-10+65);
		   }
		   newout+=leftHex;
		   leftOrder=str.charAt(i);
		   leftOrder=leftOrder & 0x0F;
		   if(leftOrder<=9){
			   leftHex = (char) (leftOrder+48);
		   }else{
			   leftHex = (char) (leftOrder-10+65);
		   }
		   newout+=leftHex;
	   }
	   return newout;
	}
}
