package com.mivorio.dev872461.app1074912;

/** How the audio screens play their tracks. */
enum PlayerType {
    STREAM
}
