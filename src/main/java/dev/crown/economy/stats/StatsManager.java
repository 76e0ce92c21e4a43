/*
 * Tracks per-player economy statistics and a capped log of recent transactions, and persists both
 * to stats.yml. Shop, auction, trade and bank code calls the record methods, which update
 * PlayerStats counters, push an EconomyTransaction onto the front of the history deque and mark
 * the state dirty. A repeating timer then saves asynchronously whenever the dirty flag is set.
 * load must run first: it creates the storage and starts the save and wallet-refresh timers, and
 * reload and shutdown cancel those timers. Leaderboards rank tracked players, reading bank totals
 * live from the bank manager and wallet balances from a cache.
 */
package dev.crown.economy.stats;

import dev.crown.economy.CrownEconomy;
import dev.crown.economy.bank.BankAccount;
import dev.crown.economy.shop.PlayerShop;
import dev.crown.economy.utils.MessageUtil;
import dev.crown.economy.utils.YamlStorage;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

public class StatsManager {
   private final CrownEconomy plugin;
   /**
    * Per-player records keyed by UUID; entries are created on demand by getStats(uuid, name) and
    * are never removed here.
    */
   private final Map<UUID, PlayerStats> stats = new ConcurrentHashMap<>();
   /**
    * Holds the newest transaction at the front and the oldest at the back; log and trimHistory
    * rely on that order.
    */
   private final Deque<EconomyTransaction> history = new ArrayDeque<>();
   /**
    * Holds the last known wallet balance per player, filled by touchPlayer and refreshWalletCache;
    * only the WALLET_BALANCE leaderboard reads it.
    */
   private final Map<UUID, Double> walletCache = new ConcurrentHashMap<>();
   private YamlStorage storage;
   private BukkitTask saveTask;
   private BukkitTask balanceTask;
   /**
    * Set by log and cleared just before each save; touchPlayer alone never sets it, so an
    * activity-time change waits for the next logged transaction before it is saved.
    */
   private volatile boolean dirty;

   public StatsManager(CrownEconomy plugin) {
      this.plugin = plugin;
   }

   public void load() {
      // Clears everything first so a reload never merges old in-memory data with the file's
      // contents.
      this.stats.clear();
      this.history.clear();
      this.walletCache.clear();
      this.storage = new YamlStorage(this.plugin, new File(this.plugin.getDataFolder(), "stats.yml"));
      YamlConfiguration yaml = this.storage.load();
      ConfigurationSection section = yaml.getConfigurationSection("players");
      if (section != null) {
         for (String key : section.getKeys(false)) {
            try {
               // A key that is not a valid UUID throws inside loadPlayer; the catch skips only
               // that player and loading continues.
               this.loadPlayer(yaml, key);
            } catch (Exception ex) {
               this.plugin.getLogger().warning("Failed to load stats for " + key + ": " + ex.getMessage());
            }
         }
      }
      ConfigurationSection log = yaml.getConfigurationSection("history");
      if (log != null) {
         List<String> indices = new ArrayList<>(log.getKeys(false));
         // Sorting numerically restores the saved order, where index 0 is the newest entry;
         // appending with addLast keeps the newest at the front again.
         indices.sort(Comparator.comparingInt(this::parseIndex));
         for (String index : indices) {
            String base = "history." + index + ".";
            this.history.addLast(new EconomyTransaction(
               EconomyTransaction.Kind.from(yaml.getString(base + "kind")),
               this.parseUuid(yaml.getString(base + "actor")),
               yaml.getString(base + "actor-name", "Unknown"),
               yaml.getString(base + "other-name", ""),
               yaml.getString(base + "item", ""),
               yaml.getInt(base + "amount"),
               yaml.getDouble(base + "money"),
               yaml.getLong(base + "timestamp", System.currentTimeMillis())
            ));
         }
         // Applies the current max-history setting, so lowering it drops the oldest loaded entries
         // straight away.
         this.trimHistory();
      }
      this.startTasks();
   }

   public void reload() {
      // Saves first so in-memory changes reach disk before load clears the maps and rereads the
      // file.
      this.saveAll();
      this.cancelTasks();
      this.load();
   }

   public void shutdown() {
      // Cancels the timers before the final synchronous save so no async save can start after it.
      this.cancelTasks();
      this.saveAll();
   }

   public void saveAll() {
      if (this.storage != null) {
         // Cleared before the snapshot is built, so a transaction logged after this point sets it
         // again and the next timer tick saves once more.
         this.dirty = false;
         this.storage.saveNow(this.buildSnapshot());
      }
   }

   public void saveAsync() {
      if (this.storage != null) {
         this.dirty = false;
         this.storage.saveAsync(this.buildSnapshot());
      }
   }

   public boolean isEnabled() {
      // Read from the config on every call rather than cached, so every record method sees the
      // current setting.
      return this.plugin.getConfigManager().getConfig().getBoolean("economy-stats.enabled", true);
   }

   public int getHistoryLimit() {
      // Negative values clamp to 0, and trimHistory treats 0 as no limit, so the history then
      // grows without bound.
      return Math.max(0, this.plugin.getConfigManager().getConfig().getInt("economy-stats.max-history", 500));
   }

   public int getLeaderboardSize() {
      return Math.max(1, this.plugin.getConfigManager().getConfig().getInt("economy-stats.leaderboard-size", 10));
   }

   public PlayerStats getStats(UUID uuid, String name) {
      // The name is set on every call, so a renamed player's record takes the newest name the
      // caller passes.
      PlayerStats record = this.stats.computeIfAbsent(uuid, key -> new PlayerStats(uuid, name));
      record.setName(name);
      return record;
   }

   public PlayerStats getStats(UUID uuid) {
      // Returns null for a player who has never been recorded or loaded; unlike the other overload
      // it creates nothing.
      return this.stats.get(uuid);
   }

   public PlayerStats findByName(String name) {
      for (PlayerStats record : this.stats.values()) {
         // Linear, case-insensitive scan that returns the first match; if two records share a
         // name, which one wins depends on map iteration order.
         if (record.getName().equalsIgnoreCase(name)) {
            return record;
         }
      }
      return null;
   }

   public int getTrackedPlayerCount() {
      return this.stats.size();
   }

   public List<EconomyTransaction> getHistory() {
      return new ArrayList<>(this.history);
   }

   public double getTotalMoneyMoved() {
      double sum = 0.0;
      for (PlayerStats record : this.stats.values()) {
         // Only the spending side is summed, so money recorded only as earned, such as bank
         // interest, does not add to this total.
         sum += record.getMoneySpent();
      }
      return sum;
   }

   public int getTotalTransactions() {
      int sum = 0;
      for (PlayerStats record : this.stats.values()) {
         sum += record.getTotalTransactions();
      }
      return sum;
   }

   public int getTotalTrades() {
      int sum = 0;
      for (PlayerStats record : this.stats.values()) {
         sum += record.getTradesCompleted();
      }
      return sum;
   }

   public List<LeaderboardEntry> getLeaderboard(StatCategory category, int limit) {
      List<LeaderboardEntry> entries = new ArrayList<>();
      for (PlayerStats record : this.stats.values()) {
         double value;
         switch (category) {
            case BANK_BALANCE:
               value = this.bankBalanceOf(record.getUuid());
               break;
            case WALLET_BALANCE:
               // Players never seen by touchPlayer or a cache refresh count as 0 and so drop out
               // of the list below.
               value = this.walletCache.getOrDefault(record.getUuid(), 0.0);
               break;
            default:
               value = category.valueOf(record);
         }
         // Players with zero or negative values are left off the board entirely.
         if (value > 0.0) {
            entries.add(new LeaderboardEntry(record.getUuid(), record.getName(), value));
         }
      }
      // Highest first; the sort is stable, so ties keep the map's iteration order, which
      // ConcurrentHashMap does not define.
      entries.sort(Comparator.comparingDouble(LeaderboardEntry::value).reversed());
      // With 15 qualifying players and a limit of 10, the first 10 are copied into a new list;
      // otherwise the full list is returned as is.
      return entries.size() > limit ? new ArrayList<>(entries.subList(0, limit)) : entries;
   }

   public void recordAuctionListing(Player seller, ItemStack item, double price) {
      if (!this.isEnabled()) {
         return;
      }
      PlayerStats record = this.getStats(seller.getUniqueId(), seller.getName());
      record.addAuctionListing();
      this.log(
         new EconomyTransaction(
            EconomyTransaction.Kind.AUCTION_LISTED,
            seller.getUniqueId(),
            seller.getName(),
            "",
            MessageUtil.getItemName(item),
            item == null ? 0 : item.getAmount(),
            price,
            System.currentTimeMillis()
         )
      );
   }

   public void recordAuctionSale(UUID sellerUUID, String sellerName, Player buyer, ItemStack item, double price, double payout) {
      if (!this.isEnabled()) {
         return;
      }
      // A null item still logs the listing or sale, with an amount of 0.
      int amount = item == null ? 0 : item.getAmount();
      String itemName = MessageUtil.getItemName(item);
      PlayerStats seller = this.getStats(sellerUUID, sellerName);
      seller.addAuctionSale();
      seller.addMoneyEarned(payout);
      seller.addItemsSold(amount);
      PlayerStats purchaser = this.getStats(buyer.getUniqueId(), buyer.getName());
      purchaser.addAuctionPurchase();
      // The buyer is charged the full price while the seller is credited the payout; with a price
      // of 100 and a payout of 95, the 5 difference is credited to nobody's stats.
      purchaser.addMoneySpent(price);
      purchaser.addItemsBought(amount);
      long now = System.currentTimeMillis();
      this.log(new EconomyTransaction(
         EconomyTransaction.Kind.AUCTION_BOUGHT, buyer.getUniqueId(), buyer.getName(), sellerName, itemName, amount, price, now
      ));
      // Both entries share one timestamp; SOLD is logged second, so it sits in front of BOUGHT in
      // the history.
      this.log(new EconomyTransaction(
         EconomyTransaction.Kind.AUCTION_SOLD, sellerUUID, sellerName, buyer.getName(), itemName, amount, payout, now
      ));
   }

   public void recordShopPurchase(Player buyer, PlayerShop shop, String itemName, int amount, double price, double payout) {
      if (!this.isEnabled()) {
         return;
      }
      PlayerStats purchaser = this.getStats(buyer.getUniqueId(), buyer.getName());
      purchaser.addShopPurchase();
      purchaser.addMoneySpent(price);
      purchaser.addItemsBought(amount);
      PlayerStats owner = this.getStats(shop.getOwnerUUID(), shop.getOwnerName());
      owner.addShopSale();
      owner.addMoneyEarned(payout);
      owner.addItemsSold(amount);
      this.log(new EconomyTransaction(
         EconomyTransaction.Kind.SHOP_BOUGHT, buyer.getUniqueId(), buyer.getName(), shop.getOwnerName(), itemName, amount, price, System.currentTimeMillis()
      ));
   }

   public void recordShopSale(Player seller, PlayerShop shop, String itemName, int amount, double payout) {
      if (!this.isEnabled()) {
         return;
      }
      PlayerStats sellerStats = this.getStats(seller.getUniqueId(), seller.getName());
      sellerStats.addShopSale();
      sellerStats.addMoneyEarned(payout);
      sellerStats.addItemsSold(amount);
      PlayerStats owner = this.getStats(shop.getOwnerUUID(), shop.getOwnerName());
      // The player sells to the shop, so the owner is recorded as the purchaser spending the same
      // payout the seller earned.
      owner.addShopPurchase();
      owner.addMoneySpent(payout);
      owner.addItemsBought(amount);
      this.log(new EconomyTransaction(
         EconomyTransaction.Kind.SHOP_SOLD, seller.getUniqueId(), seller.getName(), shop.getOwnerName(), itemName, amount, payout, System.currentTimeMillis()
      ));
   }

   public void recordServerShopPurchase(Player buyer, String itemName, int amount, double price) {
      if (!this.isEnabled()) {
         return;
      }
      PlayerStats buyerStats = this.getStats(buyer.getUniqueId(), buyer.getName());
      buyerStats.addShopPurchase();
      buyerStats.addMoneySpent(price);
      buyerStats.addItemsBought(amount);
      this.log(new EconomyTransaction(
         EconomyTransaction.Kind.SERVER_SHOP_BOUGHT, buyer.getUniqueId(), buyer.getName(), "", itemName, amount, price, System.currentTimeMillis()
      ));
   }

   public void recordServerShopSale(Player seller, String itemName, int amount, double payout) {
      if (!this.isEnabled()) {
         return;
      }
      PlayerStats sellerStats = this.getStats(seller.getUniqueId(), seller.getName());
      sellerStats.addShopSale();
      sellerStats.addMoneyEarned(payout);
      sellerStats.addItemsSold(amount);
      this.log(new EconomyTransaction(
         EconomyTransaction.Kind.SERVER_SHOP_SOLD, seller.getUniqueId(), seller.getName(), "", itemName, amount, payout, System.currentTimeMillis()
      ));
   }

   public void recordTrade(Player initiator, Player partner, double initiatorMoney, double partnerMoney, int initiatorItems, int partnerItems) {
      if (!this.isEnabled()) {
         return;
      }
      // Both sides share one volume figure: if the initiator gives 100 and the partner gives 40,
      // each gets a trade worth 140, and the initiator records 100 spent and 40 earned.
      double volume = initiatorMoney + partnerMoney;
      PlayerStats initiatorStats = this.getStats(initiator.getUniqueId(), initiator.getName());
      initiatorStats.addTrade(volume);
      initiatorStats.addMoneySpent(initiatorMoney);
      initiatorStats.addMoneyEarned(partnerMoney);
      initiatorStats.addItemsSold(initiatorItems);
      initiatorStats.addItemsBought(partnerItems);
      PlayerStats partnerStats = this.getStats(partner.getUniqueId(), partner.getName());
      partnerStats.addTrade(volume);
      partnerStats.addMoneySpent(partnerMoney);
      partnerStats.addMoneyEarned(initiatorMoney);
      partnerStats.addItemsSold(partnerItems);
      partnerStats.addItemsBought(initiatorItems);
      this.log(new EconomyTransaction(
         EconomyTransaction.Kind.TRADE, initiator.getUniqueId(), initiator.getName(), partner.getName(), "", initiatorItems + partnerItems, volume, System.currentTimeMillis()
      ));
   }

   public void recordBankDeposit(Player player, BankAccount account, double amount) {
      if (!this.isEnabled()) {
         return;
      }
      this.getStats(player.getUniqueId(), player.getName()).addBankDeposited(amount);
      this.log(new EconomyTransaction(
         EconomyTransaction.Kind.BANK_DEPOSIT, player.getUniqueId(), player.getName(), account.getName(), "", 0, amount, System.currentTimeMillis()
      ));
   }

   public void recordBankWithdraw(Player player, BankAccount account, double amount) {
      if (!this.isEnabled()) {
         return;
      }
      this.getStats(player.getUniqueId(), player.getName()).addBankWithdrawn(amount);
      this.log(new EconomyTransaction(
         EconomyTransaction.Kind.BANK_WITHDRAW, player.getUniqueId(), player.getName(), account.getName(), "", 0, amount, System.currentTimeMillis()
      ));
   }

   public void recordBankInterest(BankAccount account, double amount) {
      if (!this.isEnabled()) {
         return;
      }
      PlayerStats ownerStats = this.getStats(account.getOwnerUUID(), account.getOwnerName());
      ownerStats.addBankInterest(amount);
      // Interest counts as earned money but never as spent, so it raises earnings without any
      // matching purchase.
      ownerStats.addMoneyEarned(amount);
      this.log(new EconomyTransaction(
         EconomyTransaction.Kind.BANK_INTEREST, account.getOwnerUUID(), account.getOwnerName(), account.getName(), "", 0, amount, System.currentTimeMillis()
      ));
   }

   public void touchPlayer(Player player) {
      if (!this.isEnabled()) {
         return;
      }
      // Marks the player as active and refreshes their cached wallet balance, so the wallet
      // leaderboard reflects online players between timer refreshes.
      this.getStats(player.getUniqueId(), player.getName()).setLastActivity(System.currentTimeMillis());
      if (this.plugin.getEconomy().isEnabled()) {
         this.walletCache.put(player.getUniqueId(), this.plugin.getEconomy().getBalance(player));
      }
   }

   private double bankBalanceOf(UUID uuid) {
      double sum = 0.0;
      // Computed live on each leaderboard build by summing every account the player owns; a player
      // with no accounts gets 0 and is left off the board.
      for (BankAccount account : this.plugin.getBankManager().getAccountsOwnedBy(uuid)) {
         sum += account.getBalance();
      }
      return sum;
   }

   // Newest entries go to the front; the oldest are dropped once the limit is exceeded.
   private void log(EconomyTransaction entry) {
      // addFirst and the trim run under one lock so concurrent record calls cannot interleave
      // their edits to the deque.
      synchronized (this.history) {
         this.history.addFirst(entry);
         this.trimHistory();
      }
      this.dirty = true;
   }

   private void trimHistory() {
      int limit = this.getHistoryLimit();
      if (limit <= 0) {
         return;
      }
      // Removes from the back, which holds the oldest entries because new ones are added at the
      // front.
      while (this.history.size() > limit) {
         this.history.removeLast();
      }
   }

   private void startTasks() {
      // Cancels any running timers first, so calling load again never leaves duplicate timers
      // scheduled.
      this.cancelTasks();
      // The interval is at least 30 seconds and is converted at 20 ticks per second; a configured
      // value of 10 becomes 30 seconds, or 600 ticks.
      int seconds = Math.max(30, this.plugin.getConfigManager().getConfig().getInt("economy-stats.auto-save-seconds", 120));
      this.saveTask = Bukkit.getScheduler().runTaskTimer(this.plugin, () -> {
         // Skips the save when nothing has been logged since the last one, which keeps idle
         // servers from rewriting the file.
         if (this.dirty) {
            this.saveAsync();
         }
      }, seconds * 20L, seconds * 20L);
      int refresh = Math.max(30, this.plugin.getConfigManager().getConfig().getInt("economy-stats.balance-refresh-seconds", 300));
      // The first refresh runs after 200 ticks (10 seconds), then repeats every refresh interval;
      // the default of 300 seconds is 6000 ticks.
      this.balanceTask = Bukkit.getScheduler().runTaskTimer(this.plugin, this::refreshWalletCache, 200L, refresh * 20L);
   }

   private void refreshWalletCache() {
      if (!this.plugin.getEconomy().isEnabled() || !this.isEnabled()) {
         return;
      }
      // Covers every tracked player, including offline ones through getOfflinePlayer, so the
      // wallet leaderboard can rank players who are not online.
      for (UUID uuid : this.stats.keySet()) {
         OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
         this.walletCache.put(uuid, this.plugin.getEconomy().getBalance(offline));
      }
   }

   private void cancelTasks() {
      if (this.saveTask != null) {
         this.saveTask.cancel();
         this.saveTask = null;
      }
      if (this.balanceTask != null) {
         this.balanceTask.cancel();
         this.balanceTask = null;
      }
   }

   private void loadPlayer(YamlConfiguration yaml, String key) {
      String base = "players." + key + ".";
      // Throws on a malformed key; the caller in load catches this and skips the player.
      UUID uuid = UUID.fromString(key);
      PlayerStats record = new PlayerStats(uuid, yaml.getString(base + "name", "Unknown"));
      // Missing numeric fields read back as 0, while a missing last-activity falls back to the
      // time of loading.
      record.setRaw(
         yaml.getDouble(base + "money-earned"),
         yaml.getDouble(base + "money-spent"),
         yaml.getInt(base + "items-sold"),
         yaml.getInt(base + "items-bought"),
         yaml.getInt(base + "auction-listings"),
         yaml.getInt(base + "auction-sales"),
         yaml.getInt(base + "auction-purchases"),
         yaml.getInt(base + "shop-sales"),
         yaml.getInt(base + "shop-purchases"),
         yaml.getInt(base + "trades"),
         yaml.getDouble(base + "trade-value"),
         yaml.getDouble(base + "bank-deposited"),
         yaml.getDouble(base + "bank-withdrawn"),
         yaml.getDouble(base + "bank-interest"),
         yaml.getLong(base + "last-activity", System.currentTimeMillis())
      );
      // Replaces any existing record for the same UUID, so duplicate keys keep the last one read.
      this.stats.put(uuid, record);
   }

   private YamlConfiguration buildSnapshot() {
      // Built from scratch on each save, so the file always mirrors the current in-memory state
      // exactly.
      YamlConfiguration yaml = new YamlConfiguration();
      for (PlayerStats record : this.stats.values()) {
         String base = "players." + record.getUuid() + ".";
         yaml.set(base + "name", record.getName());
         yaml.set(base + "money-earned", record.getMoneyEarned());
         yaml.set(base + "money-spent", record.getMoneySpent());
         yaml.set(base + "items-sold", record.getItemsSold());
         yaml.set(base + "items-bought", record.getItemsBought());
         yaml.set(base + "auction-listings", record.getAuctionListings());
         yaml.set(base + "auction-sales", record.getAuctionSales());
         yaml.set(base + "auction-purchases", record.getAuctionPurchases());
         yaml.set(base + "shop-sales", record.getShopSales());
         yaml.set(base + "shop-purchases", record.getShopPurchases());
         yaml.set(base + "trades", record.getTradesCompleted());
         yaml.set(base + "trade-value", record.getTradeValue());
         yaml.set(base + "bank-deposited", record.getBankDeposited());
         yaml.set(base + "bank-withdrawn", record.getBankWithdrawn());
         yaml.set(base + "bank-interest", record.getBankInterest());
         yaml.set(base + "last-activity", record.getLastActivity());
      }
      int i = 0;
      // Iterates a copy of the history, newest first, and writes indices 0 to n-1; load sorts by
      // these indices to restore the same order.
      for (EconomyTransaction entry : this.getHistory()) {
         String base = "history." + i + ".";
         yaml.set(base + "kind", entry.kind().name());
         // A missing actor is written as null, and load's parseUuid turns the absent value back
         // into a null UUID.
         yaml.set(base + "actor", entry.actorUUID() == null ? null : entry.actorUUID().toString());
         yaml.set(base + "actor-name", entry.actorName());
         yaml.set(base + "other-name", entry.otherName());
         yaml.set(base + "item", entry.itemName());
         yaml.set(base + "amount", entry.amount());
         yaml.set(base + "money", entry.money());
         yaml.set(base + "timestamp", entry.timestamp());
         i++;
      }
      return yaml;
   }

   private UUID parseUuid(String text) {
      // Missing or blank text maps to null rather than throwing, so one bad history entry does not
      // abort the load.
      if (text == null || text.isBlank()) {
         return null;
      }
      try {
         return UUID.fromString(text);
      } catch (Exception ex) {
         return null;
      }
   }

   // Non-numeric history keys sort after all numeric ones.
   private int parseIndex(String key) {
      // With keys "0", "2" and "10", this sorts them as 0, 2, 10 rather than in string order,
      // where "10" would come before "2".
      try {
         return Integer.parseInt(key);
      } catch (Exception ex) {
         return Integer.MAX_VALUE;
      }
   }
}
