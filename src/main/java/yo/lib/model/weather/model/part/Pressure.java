/*
 * A number part whose setContent copies another pressure's number.
 */
package yo.lib.model.weather.model.part;

import yo.lib.model.yodata.YoNumber;

/**
 * Air pressure in hPa.
 */
public class Pressure extends YoNumber {
    public void setContent(Pressure pressure) {
        setNumber(pressure);
    }
}
