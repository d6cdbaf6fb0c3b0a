/**
 * All tests draw with native graphics (the start test takes a screenshot), so they share one sandbox.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.tallerix.app;

import org.robolectric.annotation.GraphicsMode;
