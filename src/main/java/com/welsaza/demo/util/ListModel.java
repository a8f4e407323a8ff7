/*
 * Holds the header, detail text and image resource id for one list row.
 */
package com.welsaza.demo.util;

import com.welsaza.demo.R;

public class ListModel {
	
	private String mHeader = "";
	private String mDetail = "";
	/**
	 * Constructors that omit a field keep these defaults: empty strings and the launcher icon.
	 */
	private int mImage = R.drawable.ic_launcher;
	
	/**
	 * Image is a drawable resource id; header and detail stay empty.
	 */
	public ListModel(int Image){
		mImage = Image;
	}
	
	public ListModel(String Header){
		mHeader = Header;
	}
	
	public ListModel(String Header, String Detail){
		mHeader = Header;
		mDetail = Detail;
	}
	
	public ListModel(int Image, String Header, String Detail){
		mHeader = Header;
		mDetail = Detail;
		mImage = Image;
	}
	
	public void setHeader(String Header){
		mHeader = Header;
	}
	
	public void setDetail(String Detail){
		mDetail = Detail;
	}

	public void setImage(int Image){
		mImage = Image;
	}
	
	public String getHeader(){
		return mHeader;
	}
	
	public String getDetail(){
		return mDetail;
	}
	
	public int getImage(){
		return mImage;
	}

}
