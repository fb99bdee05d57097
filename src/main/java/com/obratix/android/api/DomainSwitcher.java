/*
 * Runs a request against a list of server addresses in order, moving to the next address after an
 * HttpException or IOException. Subclasses supply doRequest for a single address. On the first
 * call the passed list becomes domainList and the loop walks a copy; on later calls the passed
 * list is walked directly. domainList is reordered in place so the address that answered comes
 * first, and the original host, current host and switch count are kept for fillDomainParams. The
 * two public variants differ only in how the final network failure reaches the caller.
 */
package com.obratix.android.api;

import com.obratix.android.utils.LogUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Map;

import org.apache.http.HttpException;

/**
 * 域名切换的实现
 *
 */
public abstract class DomainSwitcher {

    /**
     * http域名开头的长度
     */
    private final int httpPrefixLength = 7;
    /**
     * https域名开头的长度
     */
    private final int httpsPrefixLength = 8;
    /**
     * 原始的域名
     */
    private String originalDomain = "";
    /**
     * 当前的域名
     */
    private String currentDomain = "";
    /**
     * 切换的计数
     */
    private int switchCount = 0;
    /**
     * 域名的列表
     */
    private LinkedList domainList;

    /**
     * 实现这个的类就可以实现域名切换了
     *
     * @param host 服务器
     * @return 请求结果
     * @throws HttpException
     * @throws IOException
     * @throws ObraTixExceptionCode
     */
    public abstract Object doRequest(final String host) throws HttpException, IOException,
            ObraTixExceptionCode;

    /**
     * 更新域名
     *
     * @param index 索引
     */
    private void updateDomains(final int index) {
        final int prefixLength = SdkApiImpl.helper.isHttpsEnabled() ? httpsPrefixLength : httpPrefixLength;
        if (index > 0 && this.domainList != null) {
            // Example: index 2 in [a, b, c] records original b, current c and switch count 2.
            this.originalDomain = ((String) this.domainList.get(index - 1)).substring(prefixLength);
            this.currentDomain = ((String) this.domainList.get(index)).substring(prefixLength);
            this.switchCount = index;
        } else if (index == 0 && this.domainList != null) {
            // Index 0 updates the current domain and the count but keeps any originalDomain left
            // from an earlier switch.
            this.currentDomain = ((String) this.domainList.get(index)).substring(prefixLength);
            this.switchCount = index;
        }
    }

    /**
     * 获取汇报的域名参数
     *
     * @param params 参数表
     */
    public final void fillDomainParams(final Map params) {
        // These values come from the last updateDomains call; before any request they still hold
        // their initial values.
        params.put("original_domain", this.originalDomain);
        params.put("domain", this.currentDomain);
        params.put("domain_switch_count", String.valueOf(this.switchCount));
    }

    /**
     * 从第一个域名开始请求，成功的域名将被调整到列表最前
     *
     * @param startIndex 未使用，总是从0开始
     * @param list       请求列表
     * @return 请求结果
     * @throws ObraTixExceptionCode 网络失败或业务逻辑问题
     */
    public final Object requestWithFallback(final int startIndex, final LinkedList list) throws ObraTixExceptionCode {
        // Passes an empty tag, so failure messages end with just the domain and the attempt count.
        return this.requestWithFallbackTag(0, list, "");
    }

    /**
     * 失败自动切换地址请求
     *
     * @param startIndex 从第几个开始
     * @param list       域名切换列表
     * @param tag        请求标志
     * @return 请求结果
     * @throws ObraTixExceptionCode 网络失败或业务逻辑问题
     */
    public final Object requestWithFallbackTag(final int startIndex, final LinkedList list, final String tag)
            throws ObraTixExceptionCode {
        /* 初始化域名表 */
        Object result = null;
        LinkedList actualDomainList = list;
        // Only the first non-null list is kept. domainList then stays the same object even when a
        // different list is passed, and that list is walked as given.
        if (this.domainList == null && list != null) {
            this.domainList = list;
            /* 创建副本 */
            actualDomainList = new LinkedList(list);
        }

        /* 当前的索引 */
        int currentIndex = startIndex;
        this.updateDomains(currentIndex);

        // Network failures move on to the next domain. The last one turns into a
        // ObraTixExceptionCode carrying that domain, the tag and the 1-based attempt count.
        for (; currentIndex < actualDomainList.size(); ++currentIndex) {
            String message;
            final String domain = (String) actualDomainList.get(currentIndex);
            try {
                result = this.doRequest(domain);
            } catch (final HttpException e) {
                // The next domain is recorded before it is tried, so the switch count equals the
                // index of the domain now being tried.
                if (currentIndex + 1 < actualDomainList.size()) {
                    this.updateDomains(currentIndex + 1);
                }
                if (currentIndex + 1 >= actualDomainList.size()) {
                    // Example: with three domains, a failure on the third gives a message ending
                    // with that domain, the tag, a space and 3.
                    message = "请检查网络\n" + domain + tag + " " + (currentIndex + 1);
                    LogUtils.printExceptionStackTrace(e);
                    throw new ObraTixExceptionCode(message);
                }
                continue;
            } catch (final IOException e2) {
                if (currentIndex + 1 < actualDomainList.size()) {
                    this.updateDomains(currentIndex + 1);
                }
                if (currentIndex + 1 >= actualDomainList.size()) {
                    message = "请检查网络\n" + domain + tag + (currentIndex + 1);
                    LogUtils.printExceptionStackTrace(e2);
                    throw new ObraTixExceptionCode(message);
                }
                continue;
            } catch (final ObraTixExceptionCode e3) {
                /* 非-10001错误则自动校正域名 */
                if (e3.mCode != -10001 && currentIndex > 0 && this.domainList != null) {
                    this.domainList.remove(domain);
                    this.domainList.addFirst(domain);
                }
                /* 抛给上层处理 */
                throw e3;
            }
            // Example: [a, b, c] succeeding on c becomes [c, a, b]. The method returns right away,
            // so the reorder cannot disturb the walk.
            if (currentIndex > 0 && this.domainList != null) {
                this.domainList.remove(domain);
                this.domainList.addFirst(domain);
            }
            return result;
        }
        // Reached only when the walked list is empty or startIndex is past its end, in which case
        // it returns null.
        return result;
    }

    /**
     * 失败自动切换地址请求
     *
     * @param startIndex 从第几个开始
     * @param list       域名切换列表
     * @param tag        请求标志
     * @return 请求返回的内容
     * @throws HttpException
     * @throws IOException     出现连接问题
     * @throws ObraTixExceptionCode 出现业务逻辑问题
     */
    public final Object requestWithFallbackThrow(final int startIndex, final LinkedList list, final String tag)
            throws HttpException, IOException, ObraTixExceptionCode {
        Object result = null;
        LinkedList actualDomainList = list;

        if (this.domainList == null && list != null) {
            this.domainList = list;
            actualDomainList = new LinkedList(list);
        }

        /* 当前的索引 */
        int currentIndex = startIndex;
        this.updateDomains(currentIndex);
        // Same walk and reordering as requestWithFallbackTag. The difference is that the last
        // HttpException or IOException is rethrown unchanged, so callers can tell network failures
        // from business errors.
        while (currentIndex < actualDomainList.size()) {
            final String domain = (String) actualDomainList.get(currentIndex);
            try {
                result = this.doRequest(domain);
            } catch (final HttpException e) {
                if (currentIndex + 1 < actualDomainList.size()) {
                    this.updateDomains(currentIndex + 1);
                }
                if (currentIndex + 1 >= actualDomainList.size()) {
                    throw e;
                }
                currentIndex++;
                continue;
            } catch (final IOException e2) {
                if (currentIndex + 1 < actualDomainList.size()) {
                    this.updateDomains(currentIndex + 1);
                }
                if (currentIndex + 1 >= actualDomainList.size()) {
                    throw e2;
                }
                currentIndex++;
                continue;
            } catch (final ObraTixExceptionCode e3) {
                /* 非-10001错误则自动校正域名 */
                if (e3.mCode != -10001 && currentIndex > 0 && this.domainList != null) {
                    this.domainList.remove(domain);
                    this.domainList.addFirst(domain);
                }
                /* 抛给上层处理 */
                throw e3;
            }
            if (currentIndex > 0 && this.domainList != null) {
                this.domainList.remove(domain);
                this.domainList.addFirst(domain);
            }
            return result;
        }

        return result;
    }
}
