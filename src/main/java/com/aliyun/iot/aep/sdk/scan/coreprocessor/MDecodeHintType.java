package com.aliyun.iot.aep.sdk.scan.coreprocessor;

/**
 * Decode hints a scan caller can give DecodeCoreProcessor. TRY_HARDER, POSSIBLE_FORMATS and
 * CHARACTER_SET reach zxing; the others are only logged.
 */
public enum MDecodeHintType {
    OTHER,
    PURE_BARCODE,
    POSSIBLE_FORMATS,
    TRY_HARDER,
    CHARACTER_SET,
    ALLOWED_LENGTHS,
    ASSUME_CODE_39_CHECK_DIGIT,
    ASSUME_GS1,
    RETURN_CODABAR_START_END,
    NEED_RESULT_POINT_CALLBACK,
    ALLOWED_EAN_EXTENSIONS
}
