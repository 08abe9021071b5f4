/*
 * A do-nothing effect, shared through the single instance because the constructor is private:
 * filter returns the same source image and both offsets are 0.
 */
package com.evtator.support.scenegraph.filter;

import com.evtator.support.scenegraph.SGBufferedImage;
import com.evtator.support.scenegraph.SGEffect;

public class SGIdentityEffect implements SGEffect {
        private SGIdentityEffect() {
                
        }
        public static final SGIdentityEffect instance = new SGIdentityEffect();
        
    public double xOffset() {
            return 0;
    }
    public double yOffset() {
            return 0;
    }
        @Override
        public SGBufferedImage filter(SGBufferedImage source) {
                return source;              
        }        
}
