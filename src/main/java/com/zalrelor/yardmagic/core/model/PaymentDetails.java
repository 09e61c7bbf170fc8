package com.zalrelor.yardmagic.core.model;

/**
 * A provider's payment details: the account holder's name and e-mail, and for a bank account its
 * number, routing number, the holder's date of birth ("dd-dd-dddd") and the account's address.
 * bankAccountAddress stays null until an address is entered.
 */
public class PaymentDetails {

	private String firstName = "";
	private String lastName = "";
	private String email = "";
	private String accountNr = "";
	private String routingNr = "";
	private String dateOfBirth = "";
	private Address bankAccountAddress;

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAccountNr() {
		return accountNr;
	}

	public void setAccountNr(String accountNr) {
		this.accountNr = accountNr;
	}

	public String getRoutingNr() {
		return routingNr;
	}

	public void setRoutingNr(String routingNr) {
		this.routingNr = routingNr;
	}

	public String getDateOfBirth() {
		return dateOfBirth;
	}

	public void setDateOfBirth(String dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public Address getBankAccountAddress() {
		return bankAccountAddress;
	}

	public void setBankAccountAddress(Address bankAccountAddress) {
		this.bankAccountAddress = bankAccountAddress;
	}
}
