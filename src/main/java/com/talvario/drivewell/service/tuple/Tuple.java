package com.talvario.drivewell.service.tuple;

import com.talvario.drivewell.service.Clock;

/**
 * Base for timestamped events. ts is final, so it is fixed once the constructor runs.
 */
public abstract class Tuple {
    public final long ts;
    public Tuple(){
        ts= Clock.now();
    }

    // alternate constructor taking an explicit ts value
    public Tuple(long ts){
        this.ts = ts;
    }
}
