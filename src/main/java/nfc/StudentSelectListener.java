package nfc;

/**
 * Told which student a card read by NfcFragment belongs to.
 */
public interface StudentSelectListener {

    /** A card was read; the argument is the card's id as NfcFragment reads it. */
    void onStudentSelected(String idno);
}
