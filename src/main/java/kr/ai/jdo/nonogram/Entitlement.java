package kr.ai.jdo.nonogram;

/**
 * 광고 제거 권리 전이(순수 판정). BillingBridge.apply 에서 사용한다.
 *
 * 규칙:
 *  - query 경로: 쿼리 실패면 기존 상태 유지, 성공이면 PURCHASED 존재 여부를 그대로 따른다.
 *  - update 경로: 켜는 방향으로만 바뀐다(이미 켜져 있으면 유지, 성공 + PURCHASED 면 켬).
 */
public final class Entitlement {

    /** 상태 상수 (Purchase.getPurchaseState() 와 동일 의미). */
    public static final int PURCHASED = 1;   // Purchase.PurchaseState.PURCHASED
    public static final int PENDING   = 2;   // Purchase.PurchaseState.PENDING
    public static final int OTHER     = 0;   // UNSPECIFIED 등

    private Entitlement() {}

    /** 소유 구매 쿼리(queryPurchasesAsync) 후의 새 권리 상태. */
    public static boolean afterQuery(boolean before, boolean queryOk, int[] states) {
        // A failed query cannot prove ownership was lost, so the old value stays.
        if (!queryOk) return before;                 // 쿼리 실패는 기존 상태 보존.
        return hasState(states, PURCHASED);          // 쿼리 결과를 그대로 신뢰(OFF 허용).
    }

    /** 구매 갱신(onPurchasesUpdated) 후의 새 권리 상태. 켜는 방향으로만 바뀐다. */
    public static boolean afterUpdate(boolean before, boolean queryOk, int[] states) {
        // A purchase update never revokes the entitlement; only a successful query can turn it
        // off.
        return before || (queryOk && hasState(states, PURCHASED));
    }

    /** 펜딩 구매가 있는가. */
    public static boolean hasPending(int[] states) { return hasState(states, PENDING); }

    private static boolean hasState(int[] states, int want) {
        // A null or empty array means the state is not present.
        if (states == null) return false;
        for (int s : states) if (s == want) return true;
        return false;
    }
}
