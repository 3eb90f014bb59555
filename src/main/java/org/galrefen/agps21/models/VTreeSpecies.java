/*
 * Holds one tree species record: names, taxonomy, per-part descriptions and image URLs, with
 * getters that derive relative paths from those URLs. The no-argument constructor and setters let
 * the record be filled field by field, and Serializable lets it be passed whole between
 * components. Each *Path getter cuts its URL at a fixed marker and turns %20 into spaces.
 */
package org.galrefen.agps21.models;

import java.io.Serializable;

/**
 * Serializable species record; most text getters return "" for null, but name, status and URL
 * getters can return null.
 */
public class VTreeSpecies implements Serializable {

    /**
     * Java serialization matches fields by name, so renaming any of these changes the serialized
     * form.
     */
    private int SpeciesID;
    private String LatinName;
    private String CommonName;
    private String Genus;
    private String Species;
    private String Status;
    private String Family;
    private String Authors;
    private String ThumbnailURL;
    private String LeafDescription;
    private String FlowerDescription;
    private String FruitDescription;
    private String TwigDescription;
    private String BarkDescription;
    private String FormDescription;
    private String Attributes;
    private String LeafImageURL;
    private String FlowerImageURL;
    private String FruitImageURL;
    private String TwigImageURL;
    private String BarkImageURL;
    private String FormImageURL;
    private String MapImageURL;

    public VTreeSpecies(){}

    public int getSpeciesID() {
        return SpeciesID;
    }

    public void setSpeciesID(int speciesID) {
        SpeciesID = speciesID;
    }

    public String getLatinName() {
        return LatinName;
    }

    public void setLatinName(String latinName) {
        LatinName = latinName;
    }

    public String getCommonName() {
        return CommonName;
    }

    public void setCommonName(String commonName) {
        CommonName = commonName;
    }

    public String getGenus() {
        return Genus == null ? "" : Genus;
    }

    public void setGenus(String genus) {
        Genus = genus;
    }

    public String getSpecies() {
        return Species == null ? "" : Species;
    }

    public void setSpecies(String species) {
        Species = species;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public String getFamily() {
        return Family == null ? "" : Family;
    }

    public void setFamily(String family) {
        Family = family;
    }

    public String getAuthors() {
        return Authors == null ? "" : Authors;
    }

    public void setAuthors(String authors) {
        Authors = authors;
    }

    /**
     * Returned exactly as stored, so it may be null or still percent-encoded.
     */
    public String getThumbnailURL() { return ThumbnailURL; }

    public void setThumbnailURL(String thumbnailURL) { ThumbnailURL = thumbnailURL; }

    /**
     * Keeps the URL from the first "/leaf_thumbs" onward and replaces each %20 with a space; for
     * example "x/y/leaf_thumbs/Red%20Oak.jpg" gives "/leaf_thumbs/Red Oak.jpg". If the marker is
     * absent, indexOf returns -1 and substring throws StringIndexOutOfBoundsException; a null URL
     * throws NullPointerException.
     */
    public String getThumbnailPath(){
        return ThumbnailURL.substring(ThumbnailURL.indexOf("/leaf_thumbs")).replace("%20", " ");
    }

    public String getLeafDescription() {
        return LeafDescription == null ? "" : LeafDescription;
    }

    public void setLeafDescription(String leafDescription) {
        LeafDescription = leafDescription;
    }

    public String getFlowerDescription() {
        return FlowerDescription == null ? "" : FlowerDescription;
    }

    public void setFlowerDescription(String flowerDescription) {
        FlowerDescription = flowerDescription;
    }

    public String getFruitDescription() {
        return FruitDescription == null ? "" : FruitDescription;
    }

    public void setFruitDescription(String fruitDescription) {
        FruitDescription = fruitDescription;
    }

    public String getTwigDescription() {
        return TwigDescription == null ? "" : TwigDescription;
    }

    public void setTwigDescription(String twigDescription) {
        TwigDescription = twigDescription;
    }

    public String getBarkDescription() {
        return BarkDescription == null ? "" : BarkDescription;
    }

    public void setBarkDescription(String barkDescription) {
        BarkDescription = barkDescription;
    }

    public String getFormDescription() {
        return FormDescription == null ? "" : FormDescription;
    }

    public void setFormDescription(String formDescription) {
        FormDescription = formDescription;
    }

    public String getAttributes() {
        return Attributes == null ? "" : Attributes;
    }

    public void setAttributes(String attributes) {
        Attributes = attributes;
    }

    public String getLeafImageURL() {
        return LeafImageURL;
    }

    public void setLeafImageURL(String leafImageURL) {
        LeafImageURL = leafImageURL;
    }

    /**
     * Cuts at the first "/images" instead; "base/images/leaf/Acer%20rubrum.jpg" becomes
     * "/images/leaf/Acer rubrum.jpg". Only %20 is decoded, so any other percent escapes stay as
     * they are.
     */
    public String getLeafImagePath(){
        return LeafImageURL.substring(LeafImageURL.indexOf("/images")).replace("%20", " ");
    }

    public String getFlowerImageURL() {
        return FlowerImageURL;
    }

    public void setFlowerImageURL(String flowerImageURL) {
        FlowerImageURL = flowerImageURL;
    }

    /**
     * Same cut at "/images" as the leaf path; throws when FlowerImageURL is null or lacks the
     * marker.
     */
    public String getFlowerImagePath(){
        return FlowerImageURL.substring(FlowerImageURL.indexOf("/images")).replace("%20", " ");
    }

    public String getFruitImageURL() {
        return FruitImageURL;
    }

    public void setFruitImageURL(String fruitImageURL) {
        FruitImageURL = fruitImageURL;
    }

    /**
     * Same "/images" cut and %20 replacement, applied to FruitImageURL.
     */
    public String getFruitImagePath(){
        return FruitImageURL.substring(FruitImageURL.indexOf("/images")).replace("%20", " ");
    }

    public String getTwigImageURL() {
        return TwigImageURL;
    }

    public void setTwigImageURL(String twigImageURL) {
        TwigImageURL = twigImageURL;
    }

    /**
     * Same "/images" cut and %20 replacement, applied to TwigImageURL; a URL with several
     * "/images" segments is cut at the first.
     */
    public String getTwigImagePath(){
        return TwigImageURL.substring(TwigImageURL.indexOf("/images")).replace("%20", " ");
    }

    public String getBarkImageURL() {
        return BarkImageURL;
    }

    public void setBarkImageURL(String barkImageURL) {
        BarkImageURL = barkImageURL;
    }

    /**
     * Same "/images" cut and %20 replacement, applied to BarkImageURL.
     */
    public String getBarkImagePath(){
        return BarkImageURL.substring(BarkImageURL.indexOf("/images")).replace("%20", " ");
    }

    public String getFormImageURL() {
        return FormImageURL;
    }

    public void setFormImageURL(String formImageURL) {
        FormImageURL = formImageURL;
    }

    /**
     * Same "/images" cut and %20 replacement, applied to FormImageURL.
     */
    public String getFormImagePath(){
        return FormImageURL.substring(FormImageURL.indexOf("/images")).replace("%20", " ");
    }

    public String getMapImageURL() { return MapImageURL; }

    public void setMapImageURL(String mapImageURL) {
        MapImageURL = mapImageURL;
    }

    /**
     * The map image uses the same "/images" marker as the part images, not the "/leaf_thumbs"
     * marker used for thumbnails.
     */
    public String getMapImagePath(){
        return MapImageURL.substring(MapImageURL.indexOf("/images")).replace("%20", " ");
    }

}
