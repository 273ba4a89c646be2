/*
 * Base for one print-ticket attribute. It holds a name, an optional string value, a list of
 * name-value pairs such as its syntax, and the keys of its own kind and of the group it sits
 * under. Container attributes fill children, and an attribute may carry siblings, as the passcode
 * does with its encryption keyword. Subclasses set these fields in their constructors. The getters
 * hand back the lists themselves, so changes made through them alter the attribute.
 */
package com.cymelia.mobileprint;

import java.util.ArrayList;
import java.util.List;

public abstract class IppAttribute {
	protected String name = null;
	protected String displayName = null;
	protected String value = null;
	
	protected ArrayList<NameValuePair> attributes = null;
	
	/**
	 * Both stay nullAttr in any subclass that does not set them. groupType names the key of the
	 * container attribute this one sits under.
	 */
	protected AttributeKey valueType = AttributeKey.nullAttr;
	protected AttributeKey groupType = AttributeKey.nullAttr;
	
	protected boolean optional = false;
	protected ArrayList<IppAttribute> children = null;
	protected ArrayList<IppAttribute> siblings = null;
	
	public String getName() {
		return name;
	}
	
	public ArrayList<NameValuePair> getAttributes() {
		return attributes;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public AttributeKey getValueType() {
		return valueType;
	}
	
	public AttributeKey getGroupType() {
		return groupType;
	}
	
	public List<IppAttribute> getChildren() {
		return children;
	}
	
	public ArrayList<IppAttribute> getSiblings() {
		return siblings;
	}
	
	public class NameValuePair {
		String key = null;
		String value = null;
		
		public NameValuePair(String key, String value) {
			this.key = key;
			this.value = value;
		}
		
		public String getKey() {
			return this.key;
		}
		
		public String getValue() {
			return this.value;
		}
	}

	public final String syntaxKey="syntax";
	public final String quoteString="\"";
	public final String keywordType="keyword";
	public final String integerType="integer";
	public final String collectionType="collection";
	public final String emptyValue="";
	public final String nameKey="name";
	public final String textType="text";
	public final String enumType="enum";
	public final String xmlSpaceKey="xml:space";
	public final String preserveValue="preserve";
	public final String octetStringType="octetString";
	
}
