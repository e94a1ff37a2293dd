/*
 * Converts AddressDisplayMode to and from the int codes Default 0, Name 1, FullName 2 and
 * Name_FullName 3.
 */
package ru.calbeto.maximaclient.app;

public final class AddressDisplayModeMapper {
    /**
     * A null mode throws NullPointerException at the switch.
     */
    public static int modeToInt(AddressDisplayMode displayMode){
        int value = 0;
        switch (displayMode){
            case Name:
                value = 1;
                break;
            case FullName:
                value = 2;
                break;
            case Name_FullName:
                value = 3;
                break;
        }

        return value;
    }

    /**
     * Decoding isn't symmetric: 0, 1 and any unknown code all give Name, so Default comes back as
     * Name, which getModeName renders the same way.
     */
    public static AddressDisplayMode intToMode(int modeValue){
        AddressDisplayMode mode = AddressDisplayMode.Name;
        switch (modeValue){
            case 2:
                mode = AddressDisplayMode.FullName;
                break;
            case 3:
                mode = AddressDisplayMode.Name_FullName;
                break;
        }
        return mode;
    }

}
