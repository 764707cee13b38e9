// Stand-in for Bukkit's Color.
package org.bukkit;

public final class Color {
    private final int red;
    private final int green;
    private final int blue;

    private Color(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public static Color fromRGB(int red, int green, int blue) {
        if ((red | green | blue) < 0 || red > 255 || green > 255 || blue > 255) {
            throw new IllegalArgumentException("Colour component out of range: " + red + ", " + green + ", " + blue);
        }
        return new Color(red, green, blue);
    }

    @Override
    public String toString() {
        // Prints decimal rgb(r,g,b); Bukkit's Color prints a hexadecimal form instead.
        return "rgb(" + red + "," + green + "," + blue + ")";
    }
}
