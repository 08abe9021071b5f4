/*
 * Composes several effects into one: filter feeds each effect the output of the previous one in
 * array order, and the chain's offsets are the sums of its members' offsets.
 */
package com.evtator.support.scenegraph.filter;

import com.evtator.support.scenegraph.SGBufferedImage;
import com.evtator.support.scenegraph.SGEffect;

public class SGEffectChain implements SGEffect{
        private SGEffect[] effects;
        private double xOffset;
        private double yOffset;

        /**
         * With this constructor effects is empty and both offsets stay 0.
         */
        public SGEffectChain() {
                this.effects = new SGEffect[0];
        
        }
        public SGEffectChain(SGEffect ... effects) {
                this.effects = effects;
                
                // Offsets are summed once, here; for example two effects each reporting -6 give a
                // chain offset of -12, and an empty array gives 0 for both.
                double tmpXOffset = 0;
                double tmpYOffset = 0;
                for (SGEffect effect : effects) {
                        tmpXOffset += effect.xOffset();
                }
                for (SGEffect effect : effects) {
                        tmpYOffset += effect.yOffset();
                }
                xOffset = tmpXOffset;
                yOffset = tmpYOffset;
        }
        
        
        
        @Override
        public double xOffset() {
                return xOffset;
        }

        @Override
        public double yOffset() {
                return yOffset;
        }
        
        @Override
        public SGBufferedImage filter(SGBufferedImage source) {
                // With no effects the source image itself is returned.
                SGBufferedImage result = source;
                for (SGEffect effect : effects) {
                        result = effect.filter(result);
                }
                return result;
        }
}
