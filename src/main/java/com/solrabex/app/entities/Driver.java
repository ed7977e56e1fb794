/*
 * String key names for driver fields, and in the nested Car class for car fields; both classes
 * hold only constants and no state.
 */
package com.solrabex.app.entities;

public class Driver
{
  public static final  String ID = "id";
  public static final  String NAME = "name";
  public static final  String SURNAME = "surname";
  public static final  String RATING = "rate";
  public static final  String LAT = "lat";
  /**
   * The longitude key is spelled "lng", the same spelling Order's coordinate keys use and the
   * polygon vertex key AmountCounter reads.
   */
  public static final  String LON = "lng";
  public static final  String ANGLE = "angle";
  public static final  String IS_MINE = "isMine";
  public static final  String CAR_NUMBER = "car_number";
  public static final  String PHONE_NUMBER = "phoneNumber";

  public class Car
  {
    public static final  String USER_ID = "userId";
    public static final  String ID = "id";
    public static final  String MANUFACTURER = "manufacturer";
    public static final  String MODEL = "model";
    public static final  String YEAR = "year";
    public static final  String PLATE = "plate";
    public static final  String COLOR = "color";
    
  }
}
