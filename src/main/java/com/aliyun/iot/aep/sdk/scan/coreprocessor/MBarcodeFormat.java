package com.aliyun.iot.aep.sdk.scan.coreprocessor;

/**
 * Barcode formats for the POSSIBLE_FORMATS hint; each maps to the zxing format of the same name.
 */
public enum MBarcodeFormat {
    AZTEC,
    CODABAR,
    CODE_39,
    CODE_93,
    CODE_128,
    DATA_MATRIX,
    EAN_8,
    EAN_13,
    ITF,
    MAXICODE,
    PDF_417,
    QR_CODE,
    RSS_14,
    RSS_EXPANDED,
    UPC_A,
    UPC_E,
    UPC_EAN_EXTENSION
}
