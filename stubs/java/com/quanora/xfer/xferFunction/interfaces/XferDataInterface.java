// Stand-in for the maker's transfer-function data type (not available here): marks the parameter
// objects an XferFunctionEvaluator accepts.
package com.quanora.xfer.xferFunction.interfaces;

public interface XferDataInterface {
}
