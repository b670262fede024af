/*
 * Mutable holder for one person in a list: a name, a code, a pasto text and a drawable resource
 * id. DayCentreTest reads getName to compare the absent and present lists on screen.
 */
package com.dornera.timbappnfc_b;

public class Model {

    private String name;
    private String code;
    private String pasto;
    /**
     * Stays 0 until setImage_drawable is called, because an unset int field defaults to zero.
     */
    private int image_drawable;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getPasto() {
        return pasto;
    }

    public void setPasto(String pasto) {
        this.pasto = pasto;
    }

    public int getImage_drawable() {
        return image_drawable;
    }

    public void setImage_drawable(int image_drawable) {
        this.image_drawable = image_drawable;
    }
}
