/*
 * Holds one alert entry: the sender's name, phone and time, an optional image URL, and, in the
 * full form, a response flag, a request kind and a response message. The three constructors fill
 * in more fields in turn, and any field they skip stays null, or false for the flag.
 */
package com.tormevia.whistle.data;

import java.util.Date;

public class PushAlerts {
	
	private String name;
	private String phone;
	private Date time;
	private String imgUrl;
	private String messageResponse;
	private boolean response;
	private String request;
	
	public PushAlerts(String name, String phoneNum, Date time) {
		setName(name);
		setPhone(phoneNum);
		setTime(time);
	}

	public PushAlerts(String name, String phoneNum, Date time, String imageUrl) {
		setName(name);
		setPhone(phoneNum);
		setTime(time);
		setImgUrl(imageUrl);
	}
	
	/**
	 * Only this constructor sets request and messageResponse.
	 */
	public PushAlerts(String name, String phoneNum, Date time, String imageUrl, boolean resp, String req, String message) {
		setName(name);
		setPhone(phoneNum);
		setTime(time);
		setImgUrl(imageUrl);
		setResponse(resp);
		setRequest(req);
		setMessageResponse(message);
	}

	/**
	 * Private, so messageResponse and request cannot change after construction.
	 */
	private void setMessageResponse(String messageResponse) {
		this.messageResponse = messageResponse;
	}
	
	private void setRequest(String request) {
		this.request = request;
	}
	
	public String getRequest() {
		return request;
	}

	public String getMessageResponse() {
		return messageResponse;
	}
	
	
	public String getPhone() {
		return phone;
	}

	public void setPhone(String phoneNum) {
		this.phone = phoneNum;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
	
	public boolean getResponse() {
		return response;
	}

	public void setResponse(boolean response) {
		this.response = response;
	}
	
	
}
