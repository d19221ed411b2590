// Stand-in for the TakePhoto library's TResult (not served by the registry): the image a pick
// produced.
package org.devio.takephoto.model;

public class TResult {

    /**
     * Holds a single image, while the library's TResult also lists several images for multiple
     * picks.
     */
    private final TImage image;

    public TResult(TImage image) {
        this.image = image;
    }

    public TImage getImage() {
        return image;
    }
}
