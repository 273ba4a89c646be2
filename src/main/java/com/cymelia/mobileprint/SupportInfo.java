/*
 * Holds support contact details parsed from the configuration; the FAQ and contact setters keep a
 * value only when it parses as a java.net.URL and store an empty string otherwise.
 */
package com.cymelia.mobileprint;

import java.net.MalformedURLException;
import java.net.URL;

public class SupportInfo {

    private String email;
    private String feedback;
    private String faq;
    private String help;
    private String companyName;
    private String phone;
    private String version;
    private String contact;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFeedback() {
        return feedback;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }

    public String getHelp() {
        return help;
    }

    public void setHelp(String help) {
        this.help = help;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        // Cleared to "" first so that a rejected value, such as text without a protocol like "call
        // us", never leaves the previous contact in place; an accepted one is stored in URL's
        // string form.
        this.contact = "";
        try {
            URL url = new URL(contact);
            this.contact = url.toString();
        } catch (MalformedURLException e) {
        }
    }

    public String getFaq() {
        return faq;
    }

    public void setFaq(String faq) {
        // Same rule as setContact: "faq page" becomes "", while a string with a known protocol is
        // kept.
        this.faq = "";
        try {
            URL url = new URL(faq);
            this.faq = url.toString();
        } catch (MalformedURLException e) {
        }

    }
}
