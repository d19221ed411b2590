// Stand-in for the TakePhoto library's CropOptions (not served by the registry): the size the
// picked image is cropped to.
package org.devio.takephoto.model;

public class CropOptions {

    /**
     * Only the output size is kept here, while the TakePhoto library's CropOptions also takes an
     * aspect ratio.
     */
    private final int outputX;
    private final int outputY;

    private CropOptions(int outputX, int outputY) {
        this.outputX = outputX;
        this.outputY = outputY;
    }

    public int getOutputX() {
        return outputX;
    }

    public int getOutputY() {
        return outputY;
    }

    public static class Builder {

        private int outputX;
        private int outputY;

        public Builder setOutputX(int outputX) {
            this.outputX = outputX;
            return this;
        }

        public Builder setOutputY(int outputY) {
            this.outputY = outputY;
            return this;
        }

        /** The crop is always done in code here (no crop screen), so the choice is not kept. */
        public Builder setWithOwnCrop(boolean withOwnCrop) {
            return this;
        }

        public CropOptions create() {
            return new CropOptions(outputX, outputY);
        }
    }
}
