/*
 * Holds one city search result: the ID and title are fixed at construction, the region starts
 * empty and is set later, and toString returns the title.
 */
package ru.brineria.pogodawife.model;

public class City {
    private String mTitleCity;
    private String mRegionCity;
    private String mIdCity;
    
    public City(String id, String title) {
    	mIdCity = id;
    	mTitleCity = title;
    	mRegionCity = "";
    }
    
    public String getIdCity() {
    	return mIdCity;
    }
    
    public String getTitleCity() {
    	return mTitleCity;
    }
    
    @Override
    public String toString() {
    	return mTitleCity;
    }
    
    public String getRegionCity() {
    	return mRegionCity;
    }
    
    public void setRegionCity(String region) {
    	mRegionCity = region;
    }
}
