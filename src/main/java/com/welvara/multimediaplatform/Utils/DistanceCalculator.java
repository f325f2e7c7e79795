/*
 * Great-circle distance between two latitude/longitude points, using the haversine formula. The
 * instance method scales by the radius given at construction, so its result is in that radius's
 * unit. The static method uses an Earth radius of 6371 km and converts the result to miles when
 * GblPref.UNITMEASURE is true.
 */
package com.welvara.multimediaplatform.Utils;

import com.welvara.multimediaplatform.GblPref;

public class DistanceCalculator {
	private double Radius;
    public DistanceCalculator(double radius) {
        Radius = radius;
    }
    /**
     * The second point's coordinates come first in the parameter list. The floats are widened to
     * double before any maths, and the central angle c is taken with asin.
     */
    public double CalculationByDistance(float latitude2, float longitude2, float latitude, float longitude) {
        double lat1 = latitude;
        double lat2 = latitude2;
        double lon1 = longitude;
        double lon2 = longitude2;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2)
                * Math.sin(dLon / 2);
        double c = 2 * Math.asin(Math.sqrt(a));
        return Radius * c;
    }
   

	public static double distance(double lat1, double lon1, double lat2, double lon2) 
    {
    Double dLat = Math.toRadians(lat2 - lat1);
    Double dLongitude = Math.toRadians(lon2 - lon1);
    Double Radius = 6371.0; //KM
    Double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLongitude/2) * Math.sin(dLongitude/2);
    // atan2 gives the same central angle as 2·asin(√a) for a between 0 and 1.
    Double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
    Double Distance = Radius * c *1000; //Distance im m
    // The square root of the square is the absolute value, and dividing by 1000 undoes the metre
    // scaling, so the value is back in kilometres. With miles selected, 10 km becomes about 6.21.
    Distance =  Math.sqrt(Math.pow(Distance, 2)) /1000; //km
    
    if (GblPref.UNITMEASURE == true) //Miglia
    	Distance = Distance * 0.621371192; //Konvertierung von Km zu Miglia  
    return Distance;
    }

    private static double deg2rad(double deg) {
	    return (deg * Math.PI / 180.0);
	}
    
    private static double rad2deg(double rad) {
	    return (rad * 180.0 / Math.PI);
	}
}
