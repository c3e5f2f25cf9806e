import javax.microedition.rms.RecordStore;

public final class ActionHandler
{
    public static byte[] buffer;
    public static byte[] scratchBytes;
    public static risk app;
    public static byte[] scratchBytes2;
    public static short frameCounter;
    public static risk midlet;
    public static VmState activeUnit;
    public static boolean ready;
    public static GameObject cursor;
    public static int counter;
    public static short[] shortBuffer;
    public static int[] intBuffer;
    public static Object lock;
    public static GameCanvas cursor2;
    
    /**
     * Places and shows the six direction markers around slot adjoining of container. It hides each
     * marker whose neighbour is missing or fails the level test.
     */
    public static void arrangeSlots( int adjoining, boolean posOrNeg2, boolean posOrNeg3, VmState container )
    {
        /* Level of the neighbouring slot; kept from the last valid neighbour. */
        int neighborDim = 0;
        
        int popupDim = getLevelCount( ( (VmState[])container.slots[ 14 ] )[ adjoining ] );
        
        VmState vmState = getLinkedState( (VmState)getPlayerSprite().view.slots[ 6 ] );
        
        // posOrNeg3 is stored as 1 or 0. When it is false, every direction's marker is deselected
        // below.
        setShortAt( 1, (short)( posOrNeg3 ? 1 : 0 ), container );
        
        Buffer srcPos = (Buffer)Actions.getItemAt( 101 + adjoining, vmState );
        Buffer dstPos = (Buffer)Actions.getItemAt( 143 + adjoining, vmState );
        
        Actions.setIntAt( 1, 1, container );
        Actions.setIntAt( 2, 1, container );
        
        /* Process all directions. */
        for ( int b = 0; b < 6; )
        {
            /* Tile index stored for this direction on the previous pass. */
            int sign1 = ( (int[])container.slots[ 15 ] )[ b ];
            /* Index of the neighbouring slot in this direction. */
            int sign2 = ( (int[])( (VmState[])container.slots[ 14 ] )[ adjoining ].slots[ 7 ] )[ b ];
            if ( sign2 >= 0 && ( (VmState[])container.slots[ 14 ] )[ sign2 ] != null )
                neighborDim = getLevelCount( ( (VmState[])container.slots[ 14 ] )[ sign2 ] );
            if ( posOrNeg3 && sign2 >= 0 && ( (VmState[])container.slots[ 14 ] )[ sign2 ] != null )
                if ( ( !posOrNeg2 || popupDim != neighborDim ) && ( posOrNeg2 || popupDim == neighborDim ) )
                {
                    int offset = 0;
                    // The sign of int 0 picks the direction of the short 21 shift, and zero means
                    // no shift. Only x gets this shift.
                    if ( Actions.getIntAt( 0, container ) < 0 )
                        offset = -getShortAt( 21, container );
                    else if ( Actions.getIntAt( 0, container ) > 0 )
                        offset = getShortAt( 21, container );
                    /* x */
                    short posX = (short)( ( (GameObject)container.slots[ 4 ] ).posY / 2 - ( getShortAt( 3, container ) - srcPos.intData[ b * 2 ] ) + offset );
                    /* y */
                    short posY = (short)( ( (GameObject)container.slots[ 4 ] ).speed / 2 - ( getShortAt( 4, container ) - srcPos.intData[ b * 2 + 1 ] ) );
                    // srcPos holds an x,y pair per direction at b*2 and b*2+1, while dstPos holds
                    // one value per direction.
                    short tileIndex = (short)dstPos.intData[ b ];
                    
                    attachLayer( (Tile)Actions.getItemAt( 24 + tileIndex, vmState ), ( (GameObject[])container.slots[ 9 ] )[ b ] );
                    
                    // Both extents read int 1, which this method set to 1 above, so each axis
                    // moves by at most one unit.
                    short extentX = (short)Actions.getIntAt( 1, container );
                    short extentY = (short)Actions.getIntAt( 1, container );
                    
                    // sign1 is the value this loop stored for the direction on an earlier call,
                    // not the tile index just read. Values 0..7 pick one of eight unit nudges: 0
                    // gives (-1,-1), 1 gives (0,-1), 2 gives (+1,-1), 3 gives (+1,0), 4 gives
                    // (+1,+1), 5 gives (0,+1), 6 gives (-1,+1) and 7 gives (-1,0). Any other value
                    // leaves (+1,+1).
                    if ( sign1 == 1 || sign1 == 5 )
                        extentX = 0;
                    if ( sign1 == 3 || sign1 == 7 )
                        extentY = 0;
                    
                    if ( sign1 == 0 || sign1 == 1 || sign1 == 2 )
                        extentY *= -1;
                    if ( sign1 == 0 || sign1 == 6 || sign1 == 7 )
                        extentX *= -1;
                    
                    setPosition( (short)( posX + extentX ), (short)( posY + extentY ), ( (GameObject[])container.slots[ 9 ] )[ b ] );
                    setSelected2( true, ( (GameObject[])container.slots[ 9 ] )[ b ] );
                    
                    /* Remember the tile shown in this direction. */
                    ( (int[])container.slots[ 15 ] )[ b ] = tileIndex;
                }
                else
                    setSelected2( false, ( (GameObject[])container.slots[ 9 ] )[ b ] );
            else
                setSelected2( false, ( (GameObject[])container.slots[ 9 ] )[ b ] );
            b++;
        }
    }
    
    /**
     * Codes not listed here fall through to Actions.buildMenuEntry, so adding a case takes the
     * code away from that builder.
     */
    public static VmState createSprite( int code, VmState info )
    {
        VmState result = null;
        VmState dialog = null;
        
        VmState main = (VmState)getPlayerSprite().view.slots[ 6 ];
        
        switch ( code )
        {
            case -29:
                result = new VmState( 30, 524304, -30, -31, 14, 76 );
                break;
            case -28:
                result = new VmState( 29, 524304, 24, -93, 12, 76 );
                break;
            case -27:
                result = new VmState( 28, 524304, -98, -93, 13, 76 );
                break;
            case -16:
                result = new VmState( 27, 524304, -97, 2, 11, 76 );
                break;
            case -15:
                // Sort mode 1 picks 9, and any other mode picks 10.
                result = new VmState( 26, 524304, -96, -93, Actions.getSortMode( main ) == 1 ? 9 : 10, 76 );
                break;
            case -14:
                result = new VmState( 25, 524304, -92, -93, 8, 76 );
                break;
            case -13:
                result = new VmState( 9, 393228, 3 );
                break;
            case -12:
                result = new VmState( 10, 360459, 50 );
                result.slots[ 8 ] = new VmState( 73 );
                break;
            case -11:
                result = new VmState( 14, 425997, 24 );
                result.slots[ 8 ] = new VmState( 73 );
                break;
            case -10:
                dialog = new VmState( 20, 458766, 81 );
                dialog.slots[ 8 ] = new VmState( 73 );
                break;
            case -9:
                result = new VmState( 31, 557073, 97 );
                break;
            case -8:
                dialog = new VmState( 8, 327690, 68 );
                dialog.slots[ 8 ] = new VmState( 73 );
                break;
            case -7:
                result = new VmState( 4, 229383, 3000, 41 );
                break;
            case -6:
                result = new VmState( 6, 524304, -80, -81, 41, 10 );
                break;
            case -5:
                dialog = new VmState( 15, 294921, 31 );
                dialog.slots[ 8 ] = new VmState( 73 );
                break;
            case -4:
                dialog = new VmState( 7, 294921, 31 );
                dialog.slots[ 8 ] = new VmState( 73 );
                break;
            case -2:
                result = new VmState( 3, 262152, 3000, 4 );
                break;
            case 2:
                result = new VmState( 16, 589842, 102 );
                result.slots[ 8 ] = new VmState( 73 );
                break;
            case 3:
                result = new VmState( 11, 491535, 37, 38, 0, 7, -93, 6 );
                break;
            case 4:
                result = new VmState( 12, 491535, 39, 40, 0, 7, -93, 6 );
                break;
            case 5:
                result = new VmState( 13, 491535, 41, 42, 0, 7, -93, 6 );
                break;
            case 14:
                // Case 14 resets main's order, int 15 and state before building.
                Actions.shuffleOrder( main );
                Actions.setIntAt( 15, 0, main );
                main.state = 0;
                
                result = new VmState( 18, 622611, 96 );
                result.slots[ 8 ] = new VmState( 73 );
                break;
            case 23:
                result = new VmState( 2, 655380, 3000, 4 );
                break;
            case 24:
                // Case 24 needs info with slot 0 set, while the other listed codes ignore info.
                VmState oldDialog = (VmState)info.slots[ 0 ];
                Actions.removeFirstChild( oldDialog );
                Actions.setIntAtZero( 7, 1, getParent( oldDialog ) );
                
                result = new VmState( 16, 589842, 102 );
                result.slots[ 8 ] = new VmState( 73 );
                break;
        }
        
        // dialog is only set in cases that leave result null, so this just moves it over.
        if ( dialog != null )
            result = dialog;
        if ( result == null )
        {
            result = Actions.buildMenuEntry( code, info );
        }
        
        return result;
    }
    
    /**
     * Returns whether the code was consumed. Only flags 5, 78 and 97 can return true.
     */
    public static boolean applyEffect( int code, VmState vmState )
    {
        boolean result = false;
        switch ( vmState.flags )
        {
            case 5:
                result = false;
                VmState handle = (VmState)getPlayerSprite().view.slots[ 6 ];
                
                byte status = getByteSlot4( handle );
                
                if ( 6 == code )
                {
                    // When int 9 is 3 and handle has no counter, code 6 only sets int 9 to -1.
                    if ( 3 == Actions.getIntAt( 9, vmState ) && !hasCounter( handle ) )
                    {
                        Actions.setIntAt( 9, -1, vmState );
                        result = true;
                    }
                    else
                    {
                        int arrowDir = Actions.getChildItem( handle ).state;
                        // Otherwise code 6 is passed on as -10. The exception is when nothing is
                        // moving, slot 12 holds a selection and status is 36 or 21. Code 6 counts
                        // as consumed either way.
                        if ( arrowDir != 0 || null == vmState.slots[ 12 ] || ( status != 36 && status != 21 ) )
                            handleMenuAction( -10, (VmState)getPlayerSprite().view.slots[ 4 ] );
                        else
                        {
                            setMarkFlag( false, true, (VmState)vmState.slots[ 12 ] );
                            refreshItems( false, (VmState)vmState.slots[ 12 ] );
                            setStateFlag( false, (VmState)vmState.slots[ 12 ] );
                            // arrangeSlots reads int 1 of slot 12. With posOrNeg3 false it hides
                            // all six markers. It must run before slot 12 is cleared.
                            arrangeSlots( getIntAt( 1, (VmState)vmState.slots[ 12 ] ), false, false, vmState );
                            
                            vmState.slots[ 12 ] = null;
                            setSlot2( -1, handle );
                        }
                        result = true;
                    }
                }
                else if ( Actions.getChildItem( handle ).state == 0 )
                {
                    switch ( status )
                    {
                        case 4:
                        case 6:
                        case 12:
                        case 21:
                        case 36:
                        case 42:
                            // Only codes 1-4, 7-11 and 13-17 act here, and any other code is not
                            // consumed. With status 12, codes 5, 12 and 20 still clear int 3.
                            if ( ( code < 7 || code > 11 ) && ( code < 13 || code > 17 ) && ( code < 1 || code > 4 ) )
                            {
                                if ( 12 == status && ( 20 == code || 5 == code || 12 == code ) )
                                    Actions.setIntAt( 3, 0, vmState );
                                
                                break;
                            }
                            // A nonzero int 9 clears ints 12, 3, 4 and 5. Otherwise short 0
                            // becomes 1 and int 12 becomes 5 when int 3 exceeds 1. If not, int 12
                            // becomes 1 and int 3 is cleared.
                            if ( 0 != Actions.getIntAt( 9, vmState ) )
                            {
                                Actions.setIntAt( 12, 0, vmState );
                                Actions.setIntAt( 3, 0, vmState );
                                Actions.setIntAt( 4, 0, vmState );
                                Actions.setIntAt( 5, 0, vmState );
                            }
                            else
                            {
                                setShortAt( 0, (short)1, vmState );
                                
                                if ( Actions.getIntAt( 3, vmState ) > 1 )
                                    Actions.setIntAt( 12, 5, vmState );
                                else
                                {
                                    Actions.setIntAt( 12, 1, vmState );
                                    Actions.setIntAt( 3, 0, vmState );
                                }
                            }
                            
                            result = true;
                            break;
                    }
                }
                break;
            
            case 78:
                result = false;
                handle = (VmState)getPlayerSprite().view.slots[ 6 ];
                
                switch ( getByteSlot4( handle ) )
                {
                    case 13:
                        result = code == 27;
                        break;
                    default:
                        result = false;
                }
                
                // int 3 is cleared for every code, whether consumed or not.
                Actions.setIntAt( 3, 0, vmState );
                break;
            
            case 97:
                // Slot 9 is tried only when slot 8 is empty or declines, so one code is never
                // applied to both.
                return ( null != vmState.slots[ 8 ] && applyEffect( code, (VmState)vmState.slots[ 8 ] ) ) || ( null != vmState.slots[ 9 ] && applyEffect( code, (VmState)vmState.slots[ 9 ] ) );
        }
        return result;
    }
    
    /**
     * Applies step m between src and dest, chosen by dest.kind. In the cases handled here, isValue
     * true writes src into dest and false stores dest's values back into src. Kinds 10, 13 and
     * above 16 do nothing.
     */
    private static void dispatchStep( int m, boolean isValue, GameObject src, GameObject dest )
    {
        switch ( dest.kind )
        {
            case 0:
                if ( m == 7 )
                {
                    if ( isValue )
                    {
                        /* Relative sources add their own offset. */
                        int[] registersB = dest.registers;
                        int[] registersA = src.registers;
                        
                        // The loop runs once. Only register 0 is copied, with register 4 added
                        // when src.state is nonzero.
                        for ( int i = 0; i < 1; i++ )
                        {
                            registersB[ i ] = registersA[ i ];
                            if ( 0 != ( src.state ) )
                                registersB[ i ] += registersA[ 4 + i ];
                        }
                        
                        Actions.setFrameIndex( registersB[ 0 ], dest );
                        return;
                    }
                    
                    /* Store the destination's value as the source's offset. */
                    int[] scaledIndex = new int[ 1 ];
                    // dest.score becomes src register 4, the offset the isValue branch adds when
                    // src.state is nonzero.
                    scaledIndex[ 0 ] = dest.score;
                    for ( int i = 0; i < 1; i++ )
                        src.registers[ 4 + i ] = scaledIndex[ i ];
                    
                    return;
                }
                transferState( m, isValue, src, dest );
                return;
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 9:
            case 11:
            case 12:
            case 14:
            case 15:
                if ( isValue )
                {
                    switch ( m )
                    {
                        case 13:
                            short[] ticks = Actions.getBounds( src );
                            // The old x and y are read before setBounds so that moveSprite gets
                            // the change. Moving from x 10 to 25 passes 15.
                            short x = dest.width;
                            short y = dest.health;
                            Actions.setBounds( ticks[ 0 ], ticks[ 1 ], ticks[ 2 ], ticks[ 3 ], dest );
                            moveSprite( (short)( ticks[ 0 ] - x ), (short)( ticks[ 1 ] - y ), dest );
                            return;
                    }
                }
                else
                {
                    switch ( m )
                    {
                        case 13:
                            Actions.setRect( dest.width, dest.health, dest.posY, dest.speed, src );
                            return;
                    }
                }
                switch ( dest.kind )
                {
                    default:
                        transferState( m, isValue, src, dest );
                        return;
                }
            case 1:
            case 6:
                transferState( m, isValue, src, dest );
                return;
            case 8:
                transferState( m, isValue, src, dest );
                return;
            case 16:
                switch ( m )
                {
                    case 8:
                        if ( isValue )
                        {
                            {
                                int[] registersA = src.registers;
                                
                                short[] colors = new short[ 3 ];
                                if ( 0 != ( src.state ) )
                                {
                                    // Each channel wraps modulo 256. A base of 250 plus an offset
                                    // of 10 gives 4, and a base of 200 alone stays 200 although
                                    // its byte form is negative.
                                    colors[ 0 ] = (short)( (byte)( registersA[ 0 ] + registersA[ 4 ] ) & 0xFF );
                                    colors[ 1 ] = (short)( (byte)( registersA[ 1 ] + registersA[ 5 ] ) & 0xFF );
                                    colors[ 2 ] = (short)( (byte)( registersA[ 2 ] + registersA[ 6 ] ) & 0xFF );
                                }
                                else
                                {
                                    colors[ 0 ] = (short)( (byte)( registersA[ 0 ] ) & 0xFF );
                                    colors[ 1 ] = (short)( (byte)( registersA[ 1 ] ) & 0xFF );
                                    colors[ 2 ] = (short)( (byte)( registersA[ 2 ] ) & 0xFF );
                                }
                                
                                setColorIfChanged( colors, dest );
                            }
                            return;
                        }
                        else
                        {
                            /* Back up the current colors. */
                            short[] colors = dest.slots;
                            
                            int[] registersA = src.registers;
                            
                            // The backed-up colors go into registers 4..6, the same offsets the
                            // other branch adds when src.state is nonzero.
                            registersA[ 4 ] = colors[ 0 ];
                            registersA[ 5 ] = colors[ 1 ];
                            registersA[ 6 ] = colors[ 2 ];
                        }
                        return;
                    default:
                        transferState( m, isValue, src, dest );
                        return;
                }
        }
    }
    
    /**
     * Returns at once when the value is unchanged, so the steps below run only on a change. Kind 4
     * gets only the bounds update.
     */
    public static void setSelected( boolean isColon, GameObject button )
    {
        if ( button.hidden == isColon )
            return;
        
        button.hidden = isColon;
        
        if ( isColon )
        {
            refreshSprite( button );
            short[] bounds = button.slots;
            short[] pair = Actions.pair( button.posY, button.speed );
            bounds[ 0 ] = pair[ 0 ];
            bounds[ 1 ] = pair[ 1 ];
            
            if ( 4 == button.kind )
                return;
            
            refreshSprite( button );
            
            // This branch resets the handler and sets limit to 0, which lets the other branch set
            // flag 2 again.
            resetHandler( (VmState)button.view.slots[ 11 ] );
            Actions.clearHandle( (VmState)button.view.slots[ 11 ] );
            
            ( (VmState)button.view.slots[ 6 ] ).limit = 0;
            
            handleMenuAction( -94, (VmState)button.view.slots[ 4 ] );
            return;
        }
        
        if ( 4 == button.kind )
            return;
        
        VmState state = (VmState)button.view.slots[ 13 ];
        state = getParent( state );
        
        // Nothing further happens unless paused.
        if ( !Actions.isPaused() )
            return;
        
        // Limit 1 means flag 2 has already been set. It is set at most once until the branch above
        // resets limit.
        if ( 0 != ( (VmState)button.view.slots[ 6 ] ).limit
                || null == state
                || !hasFlagBits( 2, state )
                || getLengthField( state ) == 5
                || getLengthField( state ) == 6
                || getLengthField( state ) == 24
                || getLengthField( state ) == 7
                || getLengthField( state ) == 14
                || !hasActiveChild( (VmState)( (VmState)button.view.slots[ 11 ] ).slots[ 1 ] ) )
            return;
        
        ( (VmState)button.view.slots[ 6 ] ).limit = 1;
        
        Actions.setFlagAt( 2, true, (VmState)button.view.slots[ 11 ] );
    }
    
    /**
     * Returns true when the event is consumed. Kinds other than 5, 9, 11 and 12 never consume, and
     * kind 5 consumes only -118 through -115.
     */
    private static boolean handleEvent( GameObject e, int eventType, int self, GameObject targets )
    {
        switch ( targets.kind )
        {
            case 9:
                /* Events -121..-119 with code 5 toggle the enabled flag. */
                if ( eventType < -121 || eventType > -119 || self != 5 )
                    return false;
                
                // -121 clears the flag, while -120 and -119 set it.
                Actions.setEnabledFlag( eventType != -121, targets );
                return true;
            case 5:
                switch ( eventType )
                {
                    case -118:
                        Actions.setHandle( null, e );
                        return true;
                    case -117:
                        {
                            GameObject main = getPlayerSprite();
                            int stateId = main.state;
                            
                            // When the player's state is 1, the old parent is the player's handle.
                            // Otherwise it is targets' handle.
                            GameObject oldParent = ( stateId == 1 ) ? main.handle : targets.handle;
                            GameObject newParent = null;
                            if ( oldParent != null )
                            {
                                // A new parent is taken only when targets has no aux.
                                if ( targets.aux == null )
                                    newParent = oldParent.aux;
                                
                                if ( stateId == 1 )
                                {
                                    dispatchEvent( oldParent, -116, -1, targets );
                                    main.handle = targets;
                                }
                                else if ( stateId == 2 )
                                    Actions.setHandle( null, oldParent );
                                
                                if ( newParent != null )
                                    Actions.setHandle( newParent, targets );
                            }
                            
                            main.score = 0;
                            moveChildAfter( targets, getPlayerSprite() );
                            main.state = 0;
                        }
                        return true;
                    case -116:
                    {
                        /* Unlink every object from e up to targets. */
                        GameObject next, dest = e;
                        // targets must lie on e's handle chain, because the walk stops only on
                        // reaching it. next is read before the link is cleared so the walk can go
                        // on.
                        while ( dest != targets )
                        {
                            next = dest.handle;
                            dest.handle = null;
                            dispatchEvent( dest, -118, -1, next );
                            dest = next;
                        }
                        
                    }
                    return true;
                    case -115:
                        if ( targets.handle != null )
                        {
                            Actions.setHandle( null, targets );
                            dispatchEvent( e, eventType, self, targets.handle );
                        }
                        else
                        {
                            GameObject main = getPlayerSprite();
                            
                            // Unlinks the chain from the player's handle down to targets, then
                            // makes targets the handle.
                            dispatchEvent( main.handle, -116, -1, targets );
                            
                            main.handle = targets;
                            main.state = 0;
                            
                            GameObject sprite = getPlayerSprite();
                            
                            GameObject parent = sprite.handle;
                            GameObject grandpa = parent.handle;
                            
                            // With a grandparent, state becomes 1 and -117 is sent to it with self
                            // -3. Without one, sprite and parent are unlinked.
                            if ( grandpa != null )
                            {
                                main = getPlayerSprite();
                                main.state = 1;
                                
                                moveChildAfter( main, getPlayerSprite() );
                                dispatchEvent( main.handle, -117, -3, grandpa );
                            }
                            else
                            {
                                moveChildAfter( sprite, getPlayerSprite() );
                                
                                sprite.handle = null;
                                
                                Actions.setHandle( null, parent );
                            }
                        }
                        return true;
                }
                break;
            case 12:
                if ( -124 == eventType )
                {
                    for ( int i = 0; i < targets.counter; i++ )
                    {
                        if ( Actions.isAncestor( e, getChildSprite( i, targets ) ) )
                        {
                            setSpriteBits( i, ( targets.state & 4 ) != 0, targets );
                            dispatchEvent( targets, -111, self, targets );
                            // Setting i to counter stops the loop after the first match.
                            // handleKeyEvent runs whether a child matched or not.
                            i = targets.counter;
                        }
                    }
                }
                return Actions.handleKeyEvent( e, eventType, self, targets );
            case 11:
                return Actions.handleKeyEvent( e, eventType, self, targets );
            default:
                break;
        }
        return false;
    }
    
    /**
     * Mode 0 loads the stored record and sets state 1 only when the checksum matches. Modes 1 and
     * 2 set up an empty buffer for writing. Other modes leave state and the data slot unset.
     */
    public static void initRecordBuffer( Buffer name, byte mode, int size, boolean flag, VmState record )
    {
        record.slots[ 2 ] = new byte[ 4 ];
        record.mode = mode;
        // -1 marks the size as unknown.
        Actions.setIntAtZero( 3, -1, record );
        Buffer nameCopy = new Buffer( name, 0 );
        record.slots[ 3 ] = nameCopy;
        switch ( (byte)record.mode )
        {
            case 0:
                if ( getIntAt( 3, record ) < 0 )
                {
                    /* Take the size of the last stored record, if any. */
                    Buffer storeName = (Buffer)record.slots[ 3 ];
                    int storedSize = 0;
                    RecordStore store = null;
                    try
                    {
                        // Passing true creates the store if it is absent. The newest record has id
                        // getNextRecordID() - 1. On an empty store the lookup throws and
                        // storedSize stays 0.
                        store = RecordStore.openRecordStore( toJavaString( storeName ), true );
                        storedSize = store.getRecordSize( store.getNextRecordID() - 1 );
                    }
                    catch ( Exception ex )
                    {
                    }
                    // The close has its own try so it runs even after a failed size read. Errors
                    // from either step are ignored.
                    try
                    {
                        if ( store != null )
                            store.closeRecordStore();
                    }
                    catch ( Exception ex )
                    {
                    }
                    if ( storedSize > 0 )
                        Actions.setIntAtZero( 3, storedSize, record );
                }
                Actions.setIntAtZero( 0, getIntAt( 3, record ), record );
                if ( getIntAt( 0, record ) > 0 )
                {
                    byte[] data = new byte[ getIntAt( 0, record ) ];
                    record.slots[ 1 ] = data;
                }
                // The buffer allocated above only signals that there is data to read. The result
                // of readWriteRecord replaces it.
                if ( record.slots[ 1 ] != null )
                {
                    byte[] data = readWriteRecord( (Buffer)record.slots[ 3 ], null, 0, false );
                    record.slots[ 1 ] = data;
                    int length;
                    if ( record.slots[ 1 ] == null )
                        length = -1;
                    else
                    {
                        Actions.setIntAtZero( 0, ( (byte[])record.slots[ 1 ] ).length, record );
                        Actions.setIntAtZero( 3, getIntAt( 0, record ), record );
                        length = getIntAt( 0, record );
                        Actions.setIntAtZero( 2, length, record );
                        Actions.setIntAtZero( 1, getHeaderSize(), record );
                    }
                    if ( length != -1 )
                    {
                        int valid;
                        // A record no longer than its header is marked invalid without a checksum.
                        // For a 20-byte record and an h-byte header, the checksum covers 20 - h
                        // bytes from offset h.
                        if ( getIntAt( 3, record ) > getHeaderSize() )
                        {
                            /* Compare a value computed over the payload with the one read from the start of the buffer. */
                            int computed = (int)Actions.checksum( (byte[])record.slots[ 1 ], getHeaderSize(), getIntAt( 2, record ) - getHeaderSize() );
                            // The position moves to 0 to read the stored value and then returns to
                            // the end of the header.
                            Actions.setIntAtZero( 1, 0, record );
                            int stored = Actions.readInt( record );
                            Actions.setIntAtZero( 1, getHeaderSize(), record );
                            if ( computed == stored )
                                valid = 1;
                            else
                                valid = 0;
                        }
                        else
                            valid = 0;
                        record.state = (short)valid;
                        return;
                    }
                }
                record.state = 0;
                return;
            case 1:
            case 2:
                {
                    int header = getHeaderSize();
                    // Example: size 100 with an h-byte header gives a buffer of 100 + h bytes.
                    // Ints 1, 2 and 3 start at h, so writing begins after the header.
                    Actions.setIntAtZero( 0, size + header, record );
                    byte[] data = new byte[ getIntAt( 0, record ) ];
                    record.slots[ 1 ] = data;
                    Actions.setIntAtZero( 3, header, record );
                    Actions.setIntAtZero( 1, header, record );
                    Actions.setIntAtZero( 2, header, record );
                    record.state = 1;
                    break;
                }
            default:
                break;
        }
    }
    
    /**
     * Only menus with flags 79 are handled here. Other menus and unlisted codes go to
     * handleDefaultAction, and listed codes always return true.
     */
    public static boolean handleMenuAction( int code, VmState menu )
    {
        if ( menu.flags != 79 )
            return handleDefaultAction( code, menu );
        
        GameObject player = getPlayerSprite();
        VmState main = (VmState)player.view.slots[ 6 ];
        VmState options = (VmState)player.view.slots[ 3 ];
        VmState owner = (VmState)menu.slots[ 0 ];
        switch ( code )
        {
            case 6:
                Actions.applyOption( getOption( 2, (VmState)options.slots[ 0 ] ), main );
                // -101, 2 and -28 are not in this switch, so these recursive calls end in
                // handleDefaultAction.
                handleMenuAction( -101, menu );
                break;
            case 7:
                Actions.setIntAt( 15, 0, main );
                Actions.shuffleOrder( main );
                Actions.setGameMode( (byte)3, main );
                ( (int[])main.slots[ 27 ] )[ 0 ] = -1;
                setPlayMode( (byte)0, main );
                Actions.setIntAt( 9, 0, main );
                Actions.setSubMode( (byte)0, main );
                Actions.setCursor( 0, owner );
                openDialog( createSprite( -9, menu ), menu );
                break;
            case 8:
                Actions.shuffleOrder( main );
                Actions.setGameMode( (byte)5, main );
                Actions.setIntAt( 15, 2, main );
                ( (int[])main.slots[ 27 ] )[ 0 ] = -1;
                setPlayMode( (byte)1, main );
                Actions.setIntAt( 9, 1, main );
                main.state = 0;
                // When canContinue fails, code 2 runs instead of -28.
                if ( !canContinue() )
                {
                    handleMenuAction( 2, menu );
                    break;
                }
                handleMenuAction( -28, menu );
                break;
            case 10:
                Actions.setSubMode( (byte)1, main );
                handleMenuAction( -101, menu );
                break;
            case 15:
                Actions.setGameMode( (byte)2, main );
                ( (int[])main.slots[ 27 ] )[ 0 ] = -1;
                ( (int[])main.slots[ 27 ] )[ 1 ] = -1;
                Actions.setSubMode( (byte)2, main );
                handleMenuAction( -101, menu );
                break;
            default:
                return handleDefaultAction( code, menu );
        }
        return true;
    }
    
    /**
     * An empty list keeps its scroll but is still laid out and refreshed.
     */
    public static void updateScrollOffset( GameObject list )
    {
        if ( list.counter > 0 )
        {
            GameObject first = Actions.getFirstChild( list );
            GameObject last = Actions.getLastChild( list );
            GameObject viewport = list.viewport;
            
            /* Whether the children extend past the viewport. */
            int overflow;
            if ( list.vertical )
            {
                GameObject tail = Actions.getLastChild( list );
                short extra = Actions.getExtraHeight( tail );
                // Overflow means the span from the first to the last child, extra size included,
                // exceeds the viewport. Vertical lists use speed and extra height, horizontal ones
                // use posY and extra width.
                if ( (short)( tail.speed + extra - Actions.getExtraHeight( Actions.getFirstChild( list ) ) ) > viewport.speed )
                    overflow = 1;
                else
                    overflow = 0;
            }
            else
            {
                GameObject tail = Actions.getLastChild( list );
                short extra = Actions.getExtraWidth( tail );
                if ( (short)( tail.posY + extra - Actions.getExtraWidth( Actions.getFirstChild( list ) ) ) > viewport.posY )
                    overflow = 1;
                else
                    overflow = 0;
            }
            
            short scrollX = viewport.scrollX;
            short scrollY = viewport.scrollY;
            if ( list.centered && overflow == 0 )
            {
                /* Center the children inside the viewport. */
                if ( list.vertical )
                    scrollY = (short)( -( viewport.speed + first.health - (short)( last.health + last.speed - 1 ) ) / 2 );
                else
                    scrollX = (short)( -( viewport.posY + first.width - (short)( last.width + last.posY - 1 ) ) / 2 );
            }
            else if ( list.vertical )
                scrollY = first.health;
            else
                scrollX = first.width;
            
            viewport.scrollX = scrollX;
            viewport.scrollY = scrollY;
            // The player is marked dirty only when the viewport is attached.
            if ( viewport.attached )
                getPlayerSprite().dirty = true;
        }
        layoutChildren( list );
        Actions.refresh( list );
    }
}
