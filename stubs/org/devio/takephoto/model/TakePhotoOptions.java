// Stand-in for the TakePhoto library's TakePhotoOptions (not served by the registry): whether the
// EXIF orientation of the picked image is corrected.
package org.devio.takephoto.model;

public class TakePhotoOptions {

    private final boolean correctImage;

    private TakePhotoOptions(boolean correctImage) {
        this.correctImage = correctImage;
    }

    public boolean isCorrectImage() {
        return correctImage;
    }

    public static class Builder {

        private boolean correctImage;

        /** Only the system gallery exists here, so the choice is not kept. */
        public Builder setWithOwnGallery(boolean withOwnGallery) {
            return this;
        }

        public Builder setCorrectImage(boolean correctImage) {
            this.correctImage = correctImage;
            return this;
        }

        public TakePhotoOptions create() {
            return new TakePhotoOptions(correctImage);
        }
    }
}
