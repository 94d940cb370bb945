package com.tormevia.whistle.data;

/**
 * One emergency contact: name, phone and the URL of the contact's picture.
 */
public class Contacts {

	private String name;
	private String phone;
	private String imgUrl;

	public Contacts(String name, String phone) {
		this.name = name;
		this.phone = phone;
	}

	public Contacts(String name, String phone, String imgUrl) {
		this(name, phone);
		this.imgUrl = imgUrl;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public String getImgUrl() {
		return imgUrl;
	}
}
