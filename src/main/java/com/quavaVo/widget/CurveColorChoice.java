package com.quavaVo.widget;

public class CurveColorChoice {

    public int R = 0;
    public int G = 0;
    public int B = 255;

    /**
     *  25 or less,the color-composition is R = 0,G = color*10,B = 255
     *  from 26 to 50,the color-composition is R = 0,G = 255 ,B = 255-(color-25)*10 
     *  from 51 to 75,the color-composition is R = (color-50)*10,G = 255 ,B = 0 
     *  from 76 to 100,the color-composition is R = 255,G = 255-(color-75)*10,B = 0 
     *  above 100,the color-composition is R = 255, G = 0 ,B = 0 
     */
    public int[] getColor(int color) {
        // R, G and B are fields holding the last result, so each branch sets all three before
        // ramping. Negative input falls in this branch and makes G negative. For example, 30 gives
        // R=0, G=255, B=205.
        if (color <= 25) {
            G = 0;
            R = 0;
            B = 255;
            G += color * 10;
        } else if (color > 25 && color <= 50) {
            R = 0;
            B = 255;
            G = 255;
            B -= (color - 25) * 10;
        } else if (color > 50 && color <= 75) {
            B = 0;
            R = 0;
            G = 255;
            R += (color - 50) * 10;
        } else if (color > 75 && color <= 100) {
            G = 255;
            R = 255;
            B = 0;
            G -= (color - 75) * 10;
        } else if (color > 100) {
            R = 255;
            B = 0;
            G = 0;
        }
        return new int[] {R, G, B};
    }

    /****************************************************
     * 取一个温度的颜色值
     * 入口参数： @param fColorLevel	颜色等级，30~42之间，小数部分
     * 										表示相邻两个等级的均匀过渡色
     * 出口参数： @return int[]	{r, g, b}
     */
    public int[] GetTemperatureColor(float fColorLevel) {
        // Unset entries default to 0, so each channel ramps up from and back down to zero across
        // the 13 levels.
        int[] CodeRed = new int[13];
        CodeRed[7] = 128;//colorCode red
        CodeRed[8] = 255;
        CodeRed[9] = 255;
        CodeRed[10] = 255;
        CodeRed[11] = 192;
        CodeRed[12] = 128;
        int[] CodeGreen = new int[13];
        CodeGreen[3] = 64;//colorCode green
        CodeGreen[4] = 128;
        CodeGreen[5] = 255;
        CodeGreen[6] = 255;
        CodeGreen[7] = 255;

        int[] CodeBlue = new int[13];
        CodeBlue[0] = 192;//colorCode blue
        CodeBlue[1] = 255;
        CodeBlue[2] = 255;
        CodeBlue[3] = 255;
        CodeBlue[4] = 128;
        CodeBlue[5] = 64;
        // The fraction blends toward the next level. For 36.5 the index is 6, giving
        // r=(128-0)*0.5=64, g=255, b=0.
        int nLevel = (int) fColorLevel;
        float fRes = fColorLevel - nLevel;
        int nIndex = nLevel - 30;
        int r = 0, g = 0, b = 0;
        // The index stops below 12 because index+1 is read. Levels under 30 give blue 192, and
        // levels of 42 and above give red 128.
        if (nIndex >= 0 && nIndex < 12) {
            r = CodeRed[nIndex] + (int) ((CodeRed[nIndex + 1] - CodeRed[nIndex]) * fRes);
            g = CodeGreen[nIndex] + (int) ((CodeGreen[nIndex + 1] - CodeGreen[nIndex]) * fRes);
            b = CodeBlue[nIndex] + (int) ((CodeBlue[nIndex + 1] - CodeBlue[nIndex]) * fRes);
        } else if (nIndex < 0) {
            b = CodeBlue[0];
        } else {
            r = CodeRed[12];
        }
        return new int[] {r, g, b};
    }
}
