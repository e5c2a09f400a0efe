/*
 * Holds one weather station's ICAO code and pressure, plus an optional position, elevation and
 * distance, each kept as a Guava Optional so "not reported" is distinct from zero. Instances come
 * from AirportBuilder.build(), which checks the code, the pressure and the coordinate ranges
 * before calling the private constructor. After that, setters may change values, and
 * setDistance(double, double) derives the distance from a reference point. Instances cross Android
 * components as a Parcelable; writeToParcel and the Parcel constructor must keep exactly the same
 * field order.
 */
package pl.dorvirel.barometr.altimeter.airportLocator;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

public class Airport implements Parcelable {

    /**
     * These bounds are inclusive wherever they are checked: in setLatitude, setLongitude,
     * isValid() and build().
     */
    public static final double MAX_LATITUDE = +90.0;
    public static final double MIN_LATITUDE = -90.0;
    public static final double MAX_LONGITUDE = +180.0;
    public static final double MIN_LONGITUDE = -180.0;

    private final String icaoCode;//icao 4 letter shortcut code
    /**
     * Not Optional, because the builder refuses to build without a pressure; the XML handler
     * supplies it already converted to hPa.
     */
    private float pressure;// in hPa
    /**
     * Absent when the builder had no value; the setters can make these fields present but never
     * absent again.
     */
    private Optional<Double> latitude;
    private Optional<Double> longitude;
    private Optional<Float> altitude;// in meters
    /**
     * Comes from the builder or setDistance(float), or is computed by setDistance(double, double);
     * it is only meaningful against the point used there.
     */
    private Optional<Float> distance;//distance from given point - in meters

    /**
     * Copies a value only when its has-flag is set, so a field's default 0 in the builder never
     * becomes a present value; range checks are done earlier, in build().
     */
    private Airport(AirportBuilder builder) {
        this.icaoCode = builder.icaoCode;
        this.pressure = builder.pressure;
        if (builder.hasLatitude) {
            this.latitude = Optional.of(builder.latitude);
        } else {
            this.latitude = Optional.absent();
        }
        if (builder.hasLongitude) {
            this.longitude = Optional.of(builder.longitude);
        } else {
            this.longitude = Optional.absent();
        }
        if (builder.hasAltitude) {
            this.altitude = Optional.of(builder.altitude);
        } else {
            this.altitude = Optional.absent();
        }
        if (builder.hasDistance) {
            this.distance = Optional.of(builder.distance);
        } else {
            this.distance = Optional.absent();
        }
    }

    public String getIcaoCode() {
        return icaoCode;
    }

    public float getPressure() {
        return pressure;
    }

    public void setPressure(float pressure) {
        Preconditions.checkNotNull(pressure);
        this.pressure = pressure;
    }

    public Optional<Double> getLatitude() {
        return latitude;
    }

    /**
     * Accepts the poles exactly (-90 and +90); bounds here are inclusive, as in build().
     */
    public void setLatitude(double latitude) {
        Preconditions.checkNotNull(latitude);

        Preconditions.checkArgument(latitude <= MAX_LATITUDE);
        Preconditions.checkArgument(latitude >= MIN_LATITUDE);

        this.latitude = Optional.of(latitude);
    }

    public Optional<Double> getLongitude() {
        return longitude;
    }

    /**
     * A value outside [-180, 180] throws IllegalArgumentException from Preconditions and leaves
     * the old value in place.
     */
    public void setLongitude(double longitude) {
        Preconditions.checkNotNull(longitude);

        Preconditions.checkArgument(longitude <= MAX_LONGITUDE);
        Preconditions.checkArgument(longitude >= MIN_LONGITUDE);

        this.longitude = Optional.of(longitude);
    }

    public Optional<Float> getAltitude() {
        return altitude;
    }

    public void setAltitude(float altitude) {
        Preconditions.checkNotNull(altitude);
        this.altitude = Optional.of(altitude);
    }

    public Optional<Float> getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        Preconditions.checkNotNull(distance);
        // Zero is accepted; a negative value throws IllegalArgumentException.
        Preconditions.checkArgument(distance >= 0);
        this.distance = Optional.of(distance);
    }

    /**
     * The arguments are the reference point, and results[0] receives the distance in metres (the
     * array has three slots because Location.distanceBetween may also write bearings). If this
     * airport lacks either coordinate, the previous distance, present or absent, is kept.
     */
    public void setDistance(double latitude, double longitude) {
        if (this.latitude.isPresent() && this.longitude.isPresent()) {
            float[] results = new float[3];
            Location.distanceBetween(latitude, longitude, this.latitude.get(), this.longitude.get(), results);
            this.distance = Optional.of(results[0]);
        }
    }

    /**
     * Equality uses only icaoCode and pressure, so two reports from the same station with
     * different pressures are not equal, while position, altitude and distance are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Airport)) return false;

        Airport airport = (Airport) o;

        if (Float.compare(airport.pressure, pressure) != 0) return false;
        if (!icaoCode.equals(airport.icaoCode)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = icaoCode.hashCode();
        // Adds the pressure bits with the usual factor 31; -0.0f and +0.0f both add 0 because !=
        // treats them as equal, which is consistent with equals since equal objects have identical
        // bits.
        result = 31 * result + (pressure != +0.0f ? Float.floatToIntBits(pressure) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Airport{" +
                "icaoCode='" + icaoCode + '\'' +
                ", pressure=" + pressure +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", altitude=" + altitude +
                ", distance=" + distance +
                '}';
    }

    /**
     * Mutable collector: the with* methods chain and the void set* methods do the same work. Each
     * optional value has a has-flag, so it is validated and copied only when it was actually set.
     */
    public static final class AirportBuilder {
        private String icaoCode;//icao 4 letter shortcut code
        private float pressure;// in hPa

        private boolean hasLatitude;
        private double latitude;

        private boolean hasLongitude;
        private double longitude;

        private boolean hasAltitude;
        private float altitude;// in meters

        private boolean hasDistance;
        private float distance;

        public AirportBuilder() {
            hasPressure = false;
            hasLatitude = false;
            hasLongitude = false;
            hasAltitude = false;
            hasDistance = false;
        }

        /**
         * Pressure is required by both isValid() and build(); any value, zero included, counts
         * once this flag is set.
         */
        private boolean hasPressure;

        public AirportBuilder withIcaoCode(String icaoCode) {
            this.icaoCode = icaoCode;
            return this;
        }

        public AirportBuilder withPressure(float pressure) {
            this.pressure = pressure;
            hasPressure = true;
            return this;
        }

        public AirportBuilder withLatitude(double latitude) {
            this.latitude = latitude;
            hasLatitude = true;
            return this;
        }

        public AirportBuilder withLongitude(double longitude) {
            this.longitude = longitude;
            hasLongitude = true;
            return this;
        }

        public AirportBuilder withAltitude(float altitude) {
            this.altitude = altitude;
            hasAltitude = true;
            return this;
        }

        public AirportBuilder withDistance(float distance) {
            this.distance = distance;
            hasDistance = true;
            return this;
        }

        /**
         * Sets no flag: whether the code is present is decided by the null test in isValid() and
         * build().
         */
        public void setIcaoCode(String icaoCode) {
            this.icaoCode = icaoCode;
        }

        public void setPressure(float pressure) {
            this.pressure = pressure;
            this.hasPressure = true;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
            this.hasLatitude = true;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
            this.hasLongitude = true;
        }

        public void setAltitude(float altitude) {
            this.altitude = altitude;
            this.hasAltitude = true;
        }

        public void setDistance(float distance) {
            this.distance = distance;
            this.hasDistance = true;
        }

        /**
         * Non-throwing check used by the XML handler before build(). Coordinate bounds are
         * inclusive here and in build(), so a record at exactly ±90 or ±180 is built.
         */
        public boolean isValid() {
            // Mirrors build() without throwing, and unset values are never checked. Example: code
            // "ABCD", pressure set and latitude 91 unflagged gives true; the same with the
            // latitude flag set gives false, as does a three-letter code.
            return (icaoCode != null) && icaoCode.length() == 4 &&
                    hasPressure &&
                    (!hasLatitude || (!(latitude > MAX_LATITUDE) && !(latitude < MIN_LATITUDE))) &&
                    (!hasLongitude || (!(longitude > MAX_LONGITUDE) && !(longitude < MIN_LONGITUDE))) &&
                    (!hasDistance || !(distance < 0));
        }

        /**
         * A null code throws NullPointerException; every other failed check throws
         * IllegalArgumentException with the message shown.
         */
        public Airport build() {
            Preconditions.checkNotNull(icaoCode, "icao code cannot be null");
            Preconditions.checkArgument(icaoCode.length() == 4, "icao code must be 4 digit length");

            Preconditions.checkArgument(hasPressure, "must have pressure");

            if (hasLatitude) {
                // Inclusive, as in isValid(): exactly 90.0 or 180.0 is accepted.
                Preconditions.checkArgument(latitude <= MAX_LATITUDE && latitude >= MIN_LATITUDE, "invalid latitude");
            }
            if (hasLongitude) {
                Preconditions.checkArgument(longitude <= MAX_LONGITUDE && longitude >= MIN_LONGITUDE, "invalid longitude");
            }
            if (hasDistance) {
                Preconditions.checkArgument(distance >= 0, "distance cannot be less than 0");
            }
            return new Airport(this);
        }
    }


    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order is the parcel layout read back by Airport(Parcel). Each optional is
        // written as an int flag (1 or 0) followed by a value written in every case, so the layout
        // has the same shape whether or not the value is present.
        out.writeString(icaoCode);
        out.writeFloat(pressure);
        out.writeInt(latitude.isPresent() ? 1 : 0);
        // When the value is absent, this filler value is written only to keep the layout fixed;
        // the reader discards it.
        out.writeDouble(latitude.isPresent() ? latitude.get() : -200.0);
        out.writeInt(longitude.isPresent() ? 1 : 0);
        out.writeDouble(longitude.isPresent() ? longitude.get() : -300.0);
        //meters
        out.writeInt(altitude.isPresent() ? 1 : 0);
        out.writeFloat(altitude.isPresent() ? altitude.get() : -10f);
        //meters
        out.writeInt(distance.isPresent() ? 1 : 0);
        out.writeFloat(distance.isPresent() ? distance.get() : 0.0f);
    }

    /**
     * Android needs this CREATOR to rebuild instances; it delegates to the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Airport> CREATOR = new Parcelable.Creator<Airport>() {
        public Airport createFromParcel(Parcel in) {
            return new Airport(in);
        }

        public Airport[] newArray(int size) {
            return new Airport[size];
        }
    };

    /**
     * Reads in exactly the order of writeToParcel. Only a flag equal to 1 means present, and an
     * absent value's slot is still consumed so later reads stay aligned.
     */
    private Airport(Parcel in) {
        icaoCode = in.readString();
        pressure = in.readFloat();

        boolean hasLatitude = in.readInt() == 1;

        if (hasLatitude) {
            this.latitude = Optional.of(in.readDouble());
        } else {
            this.latitude = Optional.absent();
            in.readDouble();//just to offset next reading
        }
        boolean hasLongitude = in.readInt() == 1;
        if (hasLongitude) {
            this.longitude = Optional.of(in.readDouble());
        } else {
            this.longitude = Optional.absent();
            in.readDouble();
        }
        boolean hasAltitude = in.readInt() == 1;
        if (hasAltitude) {
            this.altitude = Optional.of(in.readFloat());
        } else {
            this.altitude = Optional.absent();
            in.readFloat();
        }
        boolean hasDistance = in.readInt() == 1;
        if (hasDistance) {
            this.distance = Optional.of(in.readFloat());
        } else {
            this.distance = Optional.absent();
            in.readFloat();
        }
    }
}
