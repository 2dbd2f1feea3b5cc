package com.talrerel.osmose.android.util;
