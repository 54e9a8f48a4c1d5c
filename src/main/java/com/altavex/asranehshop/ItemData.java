package com.altavex.asranehshop;

/**
 * Plain mutable holder; fields stay 0 and null until assigned.
 */
public class ItemData{
    public int quantity;
    public String title;
    public String subtitle;
}
