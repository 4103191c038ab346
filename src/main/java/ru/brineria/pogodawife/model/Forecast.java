/*
 * Mutable holder for one city's weather: ID, title, weather type, current temperature and a cloud
 * string. getClouds splits that string on underscores, e.g. a_b gives [a, b], and returns null
 * while no cloud value is set.
 */
package ru.brineria.pogodawife.model;

public class Forecast {
	private String mCityId;
	private String mCityTitle;
	private String mWeatherType;
    private String mCurrentTemperature;
    private String mCloud;
    
    public String getCityId() {
    	return mCityId;
    }
    
    public void setCityId(String id)  {
    	mCityId = id;
    }
    
    public String getCityTitle() {
    	return mCityTitle;
    }
    
    public void setCityTitle(String title)  {
    	mCityTitle = title;
    }
    
    public String getWeatherType() {
    	return mWeatherType;
    }
    
    public void setWeatherType(String type)  {
    	mWeatherType = type;
    }

	public String getCurrentTemperature() {
		return mCurrentTemperature;
	}
	
	public void setCurrentTemperature(String temperature) {
		mCurrentTemperature = temperature;
	}
	
	public String[] getClouds() {
		String[] clouds = null;
		if (mCloud != null)
			clouds = mCloud.split("_");
		return clouds;
	}
	
	public void setCloud(String cloud) {
		mCloud = cloud;
	}

}
