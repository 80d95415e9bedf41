package com.mitanix.dimelosdk.main;

public final class GeoUtils {
    private static final double EARTH_RADIUS_METERS = 6371008.8;

    private GeoUtils() {
    }

    /**
     * The box that holds the circle of {@code radiusMeters} around a point:
     * {south-west latitude, south-west longitude, north-east latitude, north-east longitude}.
     * Longitudes are wrapped into [-180, 180), so a box across the antimeridian has west > east.
     */
    public static double[] boundsAround(double latitude, double longitude, double radiusMeters) {
        double latitudeDelta = Math.toDegrees(radiusMeters / EARTH_RADIUS_METERS);
        double longitudeDelta = Math.toDegrees(radiusMeters / (EARTH_RADIUS_METERS * Math.cos(Math.toRadians(latitude))));
        double west = -180;
        double east = 180;
        if (longitudeDelta < 180) {
            west = wrap(longitude - longitudeDelta);
            east = wrap(longitude + longitudeDelta);
        }
        return new double[]{Math.max(-90, latitude - latitudeDelta), west, Math.min(90, latitude + latitudeDelta), east};
    }

    private static double wrap(double longitude) {
        return ((longitude + 180) % 360 + 360) % 360 - 180;
    }
}
