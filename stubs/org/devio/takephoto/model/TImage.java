// Stand-in for the TakePhoto library's TImage (not served by the registry): the path of the
// cropped, compressed JPEG.
package org.devio.takephoto.model;

public class TImage {

    /**
     * Only the compressed path is kept here, while the library's TImage also records the original
     * path and whether the image was cropped or compressed.
     */
    private final String compressPath;

    public TImage(String compressPath) {
        this.compressPath = compressPath;
    }

    public String getCompressPath() {
        return compressPath;
    }
}
