/*
 * Callback given to the audio loader for one item: each result is passed to the activity's
 * trackLoaded together with that item, while errors may record their message.
 */
package com.quatefen.sadsongs;

    /**
     * Handle results from a track load request.
     */
    final class TrackLoadListener implements AudioLoader.LoadCallback {

        final AudioplayerActivity activity;
        final AudioItem audioItem;
        TrackLoadListener(AudioplayerActivity activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onResult(TrackResult result) {
            activity.trackLoaded(audioItem, result);
        }

        /**
         * Remember the error message for result codes -3 and -1.
         */
        @Override
        public final void onError(String message, int result) {
            // Any other result code is ignored, so lastError keeps its previous value.
            if (result == -3 || result == -1) {
                activity.lastError = message;
            }
        }
    }
