package com.norlano.totalcarcare.entities;

/**
 * A shop product as ProductActivity reads it from the server. Never stored, so not a Model: its
 * id is the server's, as a String.
 */
public class Product {
    private String id;
    private String name;
    private String description;
    private String thumb;
    private String image;
    private String date;
    private String category;
    private String price;

    public Product(String id, String name, String description, String thumb, String image, String date, String category, String price) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.thumb = thumb;
        this.image = image;
        this.date = date;
        this.category = category;
        this.price = price;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Path relative to the shop's media folder.
     */
    public String getThumb() {
        return thumb;
    }

    public String getImage() {
        return image;
    }

    public String getPrice() {
        return price;
    }
}
