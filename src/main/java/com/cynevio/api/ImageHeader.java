package com.cynevio.api;

/**
 * Plain mutable holder of nine int fields and two short fields; it has no methods or logic.
 */
class ImageHeader {

    int headerInt1;
    int headerInt2;
    int headerInt3;
    short headerShort1;
    short headerShort2;
    int headerInt4;
    int headerInt5;
    int headerInt6;
    int headerInt7;
    int headerInt8;
    int headerInt9;

}
