package RalneMex;

/**
 * SafeContents ::= SEQUENCE OF SafeBag.
 */
class SafeBagList extends ElementList<SafeBag> {
    SafeBagList() {
        super(48, SafeBag::new);
    }
}
