package RalneMex;

/**
 * AuthenticatedSafe ::= SEQUENCE OF ContentInfo.
 */
class ContentInfoList extends ElementList<ContentInfo> {
    ContentInfoList() {
        super(48, ContentInfo::new);
    }
}
