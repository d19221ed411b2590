package com.sl.fdq.utils;

public class UnitUtil {
    public static int FootToMeter(int feet){
        // A foot is 0.3048 m. Truncates toward zero: 10 feet gives 3, and 1 foot gives 0.
        return (int) (feet*0.3048);
    }

    public static int MeterToFoot(int meter){
        // Truncates toward zero: 5 meters gives 16.
        return (int) (meter*3.2);
    }
}
