/*
 * Translates numeric weather condition codes into one of seven display types and into word labels,
 * and maps those types to drawable resource ids. getCode reduces a condition code from 0 to 47 to
 * one of the constants below, or to -1. getResourceId and getForecastResourceId turn that constant
 * into a large or small image, and getString gives one or two words for the same raw code. For
 * example, code 27 becomes CLOUDY (0), which gives the 300x280 cloudy image and the label {"mostly
 * cloudy"}.
 */
package com.prinedex.regina.widgets.clock;

import com.prinedex.regina.R;

public class Weather {
    /**
     * Display types returned by getCode and accepted by the two resource lookups; the values 0 to
     * 6 are their switch labels, so renumbering changes which image is chosen.
     */
    public static final int CLOUDY                = 0;
    public static final int FOGGY                 = 1;
    public static final int RAINING               = 2;
    public static final int SNOWY                 = 3;
    public static final int SUNNY                 = 4;
    public static final int THUNDER               = 5;
    public static final int WINDY                 = 6;    
    
    /**
     * Returns the large image for a display type, or 0 when the type is not one of the seven
     * constants, including the -1 that getCode gives for unknown codes.
     */
    static int getResourceId(int nWeatherType) {
        int nRet = 0;
        switch (nWeatherType) {
        case CLOUDY:
            nRet = R.drawable.clock_weather_cloudy_300x280;
            break;
        case FOGGY:
            nRet = R.drawable.clock_weather_foggy_300x280;
            break;
        case RAINING:
            nRet = R.drawable.clock_weather_rain_300x280;
            break;            
        case SNOWY:
            nRet = R.drawable.clock_weather_snowy_300x280;
            break;
        case SUNNY:
            nRet = R.drawable.clock_weather_sunny_300x280;
            break;  
        case THUNDER:
            nRet = R.drawable.clock_weather_thunderstorm_300x280;
            break;  
        case WINDY:
            nRet = R.drawable.clock_weather_windy_300x280;
            break;              
        }
        return nRet;        
    }
    
    /**
     * Small image for a display type; rain, snow and thunder use 80x80 images while the other four
     * use 140x130 ones, and unknown types give 0.
     */
    static int getForecastResourceId(int nWeatherType) {
        int nRet = 0;
        switch (nWeatherType) {
        case CLOUDY:
            nRet = R.drawable.clock_weather_cloudy_140x130;
            break;
        case FOGGY:
            nRet = R.drawable.clock_weather_foggy_140x130;
            break;
        case RAINING:
            nRet = R.drawable.weather_rain_80x80;
            break;            
        case SNOWY:
            nRet = R.drawable.weather_snowy_80x80;
            break;
        case SUNNY:
            nRet = R.drawable.clock_weather_sunny_140x130;
            break;  
        case THUNDER:
            nRet = R.drawable.weather_thunderstorm_80x80;
            break;  
        case WINDY:
            nRet = R.drawable.clock_weather_windy_140x130;
            break;              
        }
        
        return nRet;        
    }    
    
    // 0 => Cloudy
    // 1 => Foggy
    // 2 => Rainning
    // 3 => Snowy
    // 4 => Sunny
    // 5 => Thunder
    // 6 => Windy    
    public static int getCode(int code) {
        // Groups raw condition codes into display types, and several labels can share one type: 23
        // (blustery) and 24 (windy) both give WINDY, and so do 0 to 2, which getString labels
        // tornado, tropical storm and hurricane.
        int ret = -1;
        switch (code) {
            case 0:
            case 1:
            case 2:
            case 23:
            case 24:
                ret = WINDY;
                break; // windy
            // 3 and 4, severe thunderstorms and thunderstorms, open the THUNDER group together
            // with 37 to 39.
            case 3:
            case 4:
            case 37:
            case 38:
            case 39:
                ret = THUNDER;
                break; // thunderstorm
            // 5 to 7 are mixed rain, snow and sleet, and they are shown as snow.
            case 5:
            case 6:
            case 7:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            // 17, 18 and 35, labelled hail, sleet and mixed rain and hail in getString, are drawn
            // as snow.
            case 18:
            case 35:
            case 41:
            case 42:
            case 43:
            case 46:
                ret = SNOWY;
                break; // snow
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            // 40, 45 and 47 are showers or thundershowers in getString but are drawn as rain, not
            // thunder.
            case 40:
            case 45:
            case 47:
                ret = RAINING;
                break; // rain
            // 19 to 22 are dust, foggy, haze and smoky.
            case 19:
            case 20:
            case 21:
            case 22:
                ret = FOGGY;
                break; // foggy
            // 25 (cold) and 36 (hot) are grouped with clear and sunny, so these temperature-only
            // codes show the sunny image.
            case 25:
            case 31:
            case 32:
            case 33:
            case 34:
            case 36:
                ret = SUNNY;
                break; // sunny
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            // 44 (partly cloudy) joins 26 to 30 as CLOUDY.
            case 44:
                ret = CLOUDY;
                break; // cloudy
            // Codes above 47, negatives and 3200 (which getString labels "not available") give -1,
            // and both resource lookups turn that into 0.
            default:
                ret = -1;
        }
        return ret;
    }

    /**
     * Returns a one- or two-element word array for a raw code, so callers must handle both
     * lengths; two-word labels overwrite the default pair, and one-word labels replace the array.
     */
    public static String[] getString(int code) {
        // A new array is built on each call, so editing one result never changes another; any code
        // not listed, including negatives, returns {"invalid", "code"}.
        String[] message = { "invalid", "code" };
        switch (code) {
            // 3200 is handled apart from 0 to 47 and has no display type in getCode.
            case 3200:
                message[0] = "not";
                message[1] = "available";
                break;
            case 0:
                message = new String[] { "tornado" };
                break;
            case 1:
                message[0] = "tropical";
                message[1] = "storm";
                break;
            case 2:
                message = new String[] { "hurricane" };
                break;
            case 3:
                message[0] = "severe";
                message[1] = "thunderstorms";
                break;
            case 4:
                message = new String[] { "thunderstorms" };
                break;
            case 5:
                message[0] = "mixed rain";
                message[1] = "and snow";
                break;
            case 6:
                message[0] = "mixed rain";
                message[1] = "and sleet";
                break;
            case 7:
                message[0] = "mixed snow";
                message[1] = "and sleet";
                break;
            case 8:
                message[0] = "freezing";
                message[1] = "drizzle";
                break;
            case 9:
                message = new String[] { "drizzle" };
                break;
            case 10:
                message[0] = "freezing";
                message[1] = "rain";
                break;
            // 11 and 12 share this label, and getCode maps both to RAINING.
            case 11:
                message = new String[] { "showers" };
                break;
            case 12:
                message = new String[] { "showers" };
                break;
            case 13:
                message[0] = "snow";
                message[1] = "flurries";
                break;
            case 14:
                message[0] = "light snow";
                message[1] = "showers";
                break;
            case 15:
                message = new String[] { "blowing snow" };
                break;
            case 16:
                message = new String[] { "snow" };
                break;
            case 17:
                message = new String[] { "hail" };
                break;
            case 18:
                message = new String[] { "sleet" };
                break;
            case 19:
                message = new String[] { "dust" };
                break;
            case 20:
                message = new String[] { "foggy" };
                break;
            case 21:
                message = new String[] { "haze" };
                break;
            case 22:
                message = new String[] { "smoky" };
                break;
            case 23:
                message = new String[] { "blustery" };
                break;
            case 24:
                message = new String[] { "windy" };
                break;
            case 25:
                message = new String[] { "cold" };
                break;
            case 26:
                message = new String[] { "cloudy" };
                break;
            case 27:
                message = new String[] { "mostly cloudy" };
                break;
            case 28:
                message = new String[] { "mostly cloudy" };
                break;
            case 29:
                message = new String[] { "partly cloudy" };
                break;
            case 30:
                message = new String[] { "partly cloudy" };
                break;
            case 31:
                message = new String[] { "clear" };
                break;
            case 32:
                message = new String[] { "sunny" };
                break;
            case 33:
                message = new String[] { "sunny" };
                break;
            case 34:
                message = new String[] { "sunny" };
                break;
            case 35:
                message[0] = "mixed rain";
                message[1] = "and hail";
                break;
            case 36:
                message = new String[] { "hot" };
                break;
            case 37:
                message[0] = "isolated";
                message[1] = "thunderstorms";
                break;
            case 38:
                message[0] = "scattered";
                message[1] = "thunderstorms";
                break;
            case 39:
                message[0] = "scattered";
                message[1] = "thunderstorms";
                break;
            case 40:
                message[0] = "scattered";
                message[1] = "showers";
                break;
            case 41:
                message = new String[] { "heavy snow" };
                break;
            case 42:
                message[0] = "scattered";
                message[1] = "snow showers";
                break;
            case 43:
                message = new String[] { "heavy snow" };
                break;
            case 44:
                message = new String[] { "partly cloudy" };
                break;
            case 45:
                message = new String[] { "thundershowers" };
                break;
            case 46:
                message = new String[] { "snow showers" };
                break;
            case 47:
                message[0] = "isolated";
                message[1] = "thundershowers";
                break;
        }
        return message;
    }
}
