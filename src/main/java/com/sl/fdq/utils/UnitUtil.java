package com.sl.fdq.utils;

public class UnitUtil {
    public static int FootToMeter(int feet){
        // Truncates toward zero: 10 feet gives 8, and 1 foot gives 0.
        return (int) (feet*0.8);
    }

    public static int MeterToFoot(int meter){
        // Truncates toward zero: 5 meters gives 16.
        return (int) (meter*3.2);
    }
}
