/*
 * Plain state holder for the main screen: four independent boolean flags, two per ear, and a
 * display name. Every accessor reads or writes one field with no checks or side effects, so any
 * mix of flags can be stored. All flags start false.
 */
package com.dallelor.smartwear.bean;

/**
 * @des 主界面UI模式实体类，模式以及名字
 */
public class BlueUIBean {

    /**
     * leftIsChecked1 左耳ANC or HearThough模式
     * rightIsChecked1 右耳ANC or HearThough模式
     * leftIsChecked2 左耳Gear模式
     * rightIsChecked2 右耳Gear模式
     */
    private boolean leftIsChecked1 = false;
    private boolean leftIsChecked2 = false;
    private boolean rightIsChecked1 = false;
    private boolean rightIsChecked2 = false;

    /**
     * Stays null until setName is called; getName does not substitute a default.
     */
    private String name;

    public boolean isRightIsChecked2() {
        return rightIsChecked2;
    }

    public void setRightIsChecked2(boolean rightIsChecked2) {
        this.rightIsChecked2 = rightIsChecked2;
    }

    public boolean isRightIsChecked1() {
        return rightIsChecked1;
    }

    public void setRightIsChecked1(boolean rightIsChecked1) {
        this.rightIsChecked1 = rightIsChecked1;
    }

    public boolean isLeftIsChecked2() {
        return leftIsChecked2;
    }

    public void setLeftIsChecked2(boolean leftIsChecked2) {
        this.leftIsChecked2 = leftIsChecked2;
    }

    public boolean isLeftIsChecked1() {
        return leftIsChecked1;
    }

    public void setLeftIsChecked1(boolean leftIsChecked1) {
        this.leftIsChecked1 = leftIsChecked1;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
