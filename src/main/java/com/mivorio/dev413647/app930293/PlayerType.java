package com.mivorio.dev413647.app930293;

public enum PlayerType { STREAM }
